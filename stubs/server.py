#!/usr/bin/env python3
"""Stand-in for the news feeds and the MET Norway forecast, for the tests (stubs/start.sh runs it).
GET /rss/NAME and /atom/NAME: a feed built from NEWS_DIR/NAME.txt (first line its title, then one
headline a line). GET /weatherapi/locationforecast/2.0/compact?lat=..&lon=..: 24 hourly rows in
MET's compact shape, computed from lat, lon and the hour asked about.
Usage: server.py ADDRESS PORT CERT KEY NEWS_DIR"""
import http.server, json, math, os, ssl, sys, urllib.parse
from datetime import datetime, timedelta, timezone
from email.utils import format_datetime
from xml.sax.saxutils import escape

ADDRESS, PORT, CERT, KEY, NEWS = sys.argv[1], int(sys.argv[2]), sys.argv[3], sys.argv[4], sys.argv[5]


def feed(kind, name, host):
    path = os.path.join(NEWS, os.path.basename(name) + ".txt")
    if not os.path.isfile(path):
        return None
    title, *lines = [l.strip() for l in open(path, encoding="utf-8") if l.strip()]
    now = datetime.now(timezone.utc).replace(microsecond=0)
    items = [(escape(t), f"https://{host}/{kind}/{name}/{i + 1}", now - timedelta(minutes=25 * i)) for i, t in enumerate(lines)]
    if kind == "rss":
        return "application/rss+xml", '<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel><title>%s</title>%s</channel></rss>' % (
            escape(title), "".join(f"<item><title>{t}</title><link>{l}</link><pubDate>{format_datetime(d)}</pubDate></item>" for t, l, d in items))
    return "application/atom+xml", '<?xml version="1.0" encoding="UTF-8"?>\n<feed xmlns="http://www.w3.org/2005/Atom"><title>%s</title>%s</feed>' % (
        escape(title), "".join(f'<entry><title>{t}</title><link rel="alternate" href="{l}"/><updated>{d.isoformat().replace("+00:00", "Z")}</updated></entry>' for t, l, d in items))


def forecast(lat, lon):
    """Colder away from the equator and in the local winter, warmest at 15:00 local sun time."""
    start = datetime.now(timezone.utc).replace(minute=0, second=0, microsecond=0)
    rows = []
    for h in range(24):
        t = start + timedelta(hours=h)
        season = math.cos(2 * math.pi * (t.timetuple().tm_yday - 196) / 365.25) * (1 if lat >= 0 else -1)
        sun = (t.hour + t.minute / 60 + lon / 15) % 24
        temp = 30 - 0.55 * abs(lat) + 12 * abs(lat) / 90 * season + 4 * math.cos(2 * math.pi * (sun - 15) / 24)
        wet = math.sin(math.radians(lat * 7 + lon * 3 + h * 15))
        sky = "rain" if wet > 0.8 else "cloudy" if wet > 0.3 else "partlycloudy" if wet > -0.2 else "clearsky"
        if sky != "rain" and sky != "cloudy":
            sky += "_day" if 6 <= sun < 18 else "_night"
        rows.append({"time": t.strftime("%Y-%m-%dT%H:%M:%SZ"), "data": {
            "instant": {"details": {"air_temperature": round(temp, 1), "relative_humidity": round(60 + 30 * wet, 1)}},
            "next_1_hours": {"summary": {"symbol_code": sky}}}})
    return {"type": "Feature", "geometry": {"type": "Point", "coordinates": [lon, lat]}, "properties": {"timeseries": rows}}


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        parts = url.path.strip("/").split("/")
        body = None
        if url.path == "/weatherapi/locationforecast/2.0/compact":
            q = urllib.parse.parse_qs(url.query)
            try:
                lat, lon = float(q["lat"][0]), float(q["lon"][0])
                assert -90 <= lat <= 90 and -180 <= lon <= 180
                body = "application/json", json.dumps(forecast(lat, lon))
            except (KeyError, ValueError, AssertionError):
                return self.reply(400, "text/plain", "lat and lon are required")
        elif len(parts) == 2 and parts[0] in ("rss", "atom"):
            body = feed(parts[0], parts[1], (self.headers.get("Host") or ADDRESS).split(":")[0])
        if body is None:
            return self.reply(404, "text/plain", "not found")
        self.reply(200, *body)

    def reply(self, code, kind, text):
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


server = http.server.ThreadingHTTPServer((ADDRESS, PORT), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(CERT, KEY)
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
