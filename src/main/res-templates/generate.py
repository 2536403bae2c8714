#!/usr/bin/env python3
"""Writes the resource families that differ only in a number, a direction or a block choice.

generate.py RES_DIR ASSETS_DIR: layouts and anims into RES_DIR (compiled by aapt2 beside src/main/res),
short placeholder tones into RES_DIR/raw and calendar-parts.json into ASSETS_DIR. Names follow R.kt.
"""
import json, math, os, shutil, sys, wave

res, assets = sys.argv[1], sys.argv[2]
shutil.rmtree(res, ignore_errors=True)
for d in ("layout", "anim", "raw"): os.makedirs(os.path.join(res, d))
os.makedirs(assets, exist_ok=True)
NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'
WHITE = "#FFFFFFFF"


def dim(v): return v if v is None else {"match": "match_parent", "wrap": "wrap_content"}.get(v, f"{v}dp")


def E(tag, *kids, id=None, w="match", h="match", **a):
    """One view: id becomes @+id/id, w/h are match, wrap or dp; other keywords are android: attributes."""
    at = {"id": id and "@+id/" + id, "layout_width": dim(w), "layout_height": dim(h), **a}
    s = " ".join(f'android:{k}="{v}"' for k, v in at.items() if v is not None)
    return f"<{tag} {s}>\n" + "".join(kids) + f"</{tag}>\n" if kids else f"<{tag} {s} />\n"


def write(kind, name, xml):
    xml = xml.replace(" ", f" {NS} ", 1)
    with open(os.path.join(res, kind, name + ".xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n' + xml)


def text(id, size, w="match", h="match", **a):
    return E("TextView", id=id, w=w, h=h, gravity="center", textColor=WHITE, textSize=f"{size}sp", **a)


def font(id, **a):  # the bitmap twin that WidgetText.bind shows instead of the text view <id>
    return E("ImageView", id=id + "_font", scaleType="fitCenter", visibility="gone", **a)


def labelled(name, size, **a):  # a text view and its bitmap twin in one box
    return E("FrameLayout", text(name, size, maxLines="1", ellipsize="end"), font(name), **a)


# Silent slots (Widgets.render): cell background slotN, texts, count-down clockN, tap overlay tapN.
def slot(n, combined, dots=True):
    number = [E("ImageView", id=f"icon{n}", w=28, h=28, layout_gravity="center", visibility="gone"),
              text(f"number{n}", 28 if not combined else 20, textStyle="bold"), font(f"number{n}")]
    label = [text(f"label{n}", 12, h="wrap", maxLines="1", ellipsize="end"),
             font(f"label{n}", h=18) if not combined else font(f"label{n}", h=0, layout_weight="1"),
             E("Chronometer", id=f"clock{n}", w="match", h="wrap", gravity="center", textColor=WHITE,
               textSize="13sp", visibility="gone"),
             text(f"dots{n}", 9, h="wrap", text="○ ○ ○", visibility=None if dots else "gone")]
    if combined:
        body = E("LinearLayout",
                 E("FrameLayout", *number, w=0, layout_weight="0.32"),
                 E("LinearLayout", *label, w=0, layout_weight="0.68", orientation="vertical", gravity="center"),
                 orientation="horizontal")
    else:
        body = E("LinearLayout", E("FrameLayout", *number, h=32), *label, orientation="vertical", gravity="center")
    return E("FrameLayout", body, E("FrameLayout", id=f"tap{n}"), id=f"slot{n}", w=0, layout_weight="1",
             layout_margin="2dp", background="@drawable/glass_cell")


def back(): return E("ImageView", id="widget_back", scaleType="fitXY", src="@drawable/widget_lavender")


for name, rows, per in (("single", 1, 1), ("double", 1, 2), ("four", 1, 4), ("square", 2, 2), ("eight", 2, 4)):
    lines = [E("LinearLayout", *(slot(r * per + i, False) for i in range(per)), id=f"row{r}" if rows > 1 else None,
               h=0, layout_weight="1", orientation="horizontal") for r in range(rows)]
    write("layout", "widget_" + name, E(
        "FrameLayout", back(), E("LinearLayout", *lines, id="widget_panel", orientation="vertical", padding="4dp"),
        E("ImageView", id="widget_settings", w=22, h=22, layout_gravity="top|end", padding="3dp",
          src="@drawable/ic_settings_white"), id="widget_root"))


# The combined calendar widget: 9 slices, stacked in combined_P_S[_oK] and listed in calendar-parts.json.
# P and S are the prayer and silent blocks (0 normal, 1 compact, 2 hidden); oK the block order of
# BlockOrder.variants[K]. The root of each slice is the view whose visibility the code sets, so a
# slice the design leaves out is GONE.
def parts(p, s):
    gone = lambda hidden: "gone" if hidden else None
    date = lambda n: E("FrameLayout", text(n, 16, maxLines="1"), font(n), id=n + "_box", w=0, layout_weight="1",
                       layout_margin="1dp", background="@drawable/date_cell")
    clock = E("FrameLayout",
              E("TextClock", id="calendar_clock", gravity="center", format12Hour="HH:mm", format24Hour="HH:mm",
                maxLines="1", textColor=WHITE, textSize="30sp"),
              font("calendar_clock"), id="calendar_clock_box", h=0, layout_weight="1")
    place = [labelled("calendar_place", 11, id="calendar_place_box", h=16)] if p != 2 else []
    occasion = E("FrameLayout", text("calendar_occasion", 13, maxLines="3", ellipsize="end"), font("calendar_occasion"),
                 E("FrameLayout", id="calendar_occasion_flipper", visibility="gone"),
                 id="calendar_occasion_box", w=0, layout_weight="0.58")
    cell = lambda i: E("FrameLayout", text(f"prayer_value{i}", 13, maxLines="2"), font(f"prayer_value{i}"),
                       E("FrameLayout", id=f"prayer_flash{i}", visibility="gone"), E("FrameLayout", id=f"prayer_value{i}_box"),
                       id=f"prayer_cell{i}", w=0, layout_weight="1.3" if i == 5 else "1", layout_margin="1dp",
                       background="@drawable/date_cell")
    row = lambda id, weight, hidden, *kids: E("LinearLayout", *kids, id=id, h=0, layout_weight=weight,
                                              orientation="horizontal", visibility=gone(hidden))
    silent = "1.15" if s == 0 else "1"
    return {
        "dates": E("LinearLayout", date("calendar_gregorian"), date("calendar_today"), date("calendar_lunar"),
                   E("ImageView", id="widget_settings", w=24, h=24, padding="3dp", src="@drawable/ic_settings_white"),
                   id="calendar_dates", h=36, gravity="center_vertical", orientation="horizontal"),
        "hero": E("LinearLayout", E("LinearLayout", clock, *place, w=0, layout_weight="0.42", orientation="vertical"),
                  occasion, id="calendar_hero", h=0, layout_weight="1.1", orientation="horizontal"),
        "prayers": row("calendar_prayers", "0.95" if p == 0 else "0.75", p == 2, *(cell(i) for i in range(6))),
        "upper": row("combined_upper_extra", "0.75", True),
        "reminder": E("FrameLayout", id="calendar_reminder_box", h="wrap", visibility="gone"),
        "hint": labelled("calendar_silent", 10, id="calendar_silent_box", h=16, visibility=gone(s == 2)),
        "rows": row("widget_rows", silent, s == 2, *(slot(i, True, s == 0) for i in range(4))),
        "timers": row("combined_timers", "1", True),
        "lower": row("combined_lower_extra", "1", True),
    }


BLOCKS = {"prayer": ["prayers", "upper"], "reminder": ["reminder"], "silent": ["hint", "rows", "timers", "lower"]}
VARIANTS = [["prayer", "reminder", "silent"], ["prayer", "silent", "reminder"], ["reminder", "prayer", "silent"],
            ["reminder", "silent", "prayer"], ["silent", "prayer", "reminder"], ["silent", "reminder", "prayer"]]


def frame(*kids):
    return E("FrameLayout", back(),
             E("LinearLayout", *kids, orientation="vertical", padding="4dp",
               divider="@drawable/separator_horizontal", showDividers="middle"),
             E("ImageView", id="combined_edit_overlay", w=26, h=26, layout_gravity="top|end", padding="4dp",
               src="@drawable/ic_settings_white", visibility="gone"), id="widget_root")


index = {}
for p in range(3):
    for s in range(3):
        views = parts(p, s)
        for k, order in enumerate(VARIANTS):
            name = f"combined_{p}_{s}" + (f"_o{k}" if k else "")
            keys = ["dates", "hero"] + [key for block in order for key in BLOCKS[block]]
            index[name] = [f"part_{name}_{i}" for i in range(len(keys))]
            for part, key in zip(index[name], keys): write("layout", part, views[key])
            xml = frame(*(views[key] for key in keys))
            write("layout", name, xml)
            if name == "combined_1_1": write("layout", "widget_combined", xml)
with open(os.path.join(assets, "calendar-parts.json"), "w") as f: json.dump(index, f, indent=1)


# Tickers (ContinuousTicker, NativeNewsStrip): a flipper whose pages each cover two travels of N dp
# and move one travel per flip, at 24 dp/s across and 10 dp/s up (ContinuousTicker.interval).
for n in (32, 48, 64, 80, 96, 112, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 480, 512, 640, 768, 896,
          1024, 1280, 1600):
    for way, axis, sign, speed in (("ltr", "X", "-", 24), ("rtl", "X", "", 24), ("up", "Y", "-", 10)):
        ms = round(n / speed * 1000)
        write("anim", f"ticker_move_{way}_{n}", E("translate", w=None, h=None, duration=ms, fillAfter="true",
              interpolator="@android:anim/linear_interpolator", **{f"from{axis}Delta": "0", f"to{axis}Delta": f"{sign}50%"}))
        # A sideways flipper is one travel wide at the strip's left edge and its pages start at its start
        # edge, so a right-to-left page shows from its second travel on (NativeNewsStrip, NewsLinks).
        write("layout", f"ticker_motion_{way}_{n}", E("ViewFlipper", id="ticker_pages", autoStart="true", flipInterval=ms,
              inAnimation=f"@anim/ticker_move_{way}_{n}", layoutDirection="rtl" if way == "rtl" else "ltr",
              w="match" if way == "up" else n, layout_gravity=None if way == "up" else "left"))
    write("layout", f"ticker_strip_x_{n}", E("ImageView", id="ticker_image", w=2 * n, scaleType="fitXY"))
    write("layout", f"ticker_strip_y_{n}", E("ImageView", id="ticker_image", h=2 * n, scaleType="fitXY"))
    for way in ("ltr", "rtl"):
        write("layout", f"ticker_native_{way}_{n}", E("TextView", id="ticker_native_text", w=2 * n, singleLine="true",
              gravity="center_vertical|start", layoutDirection=way, textDirection=way, textColor=WHITE, textSize="14sp",
              fontFamily="@font/iransans"))

# Paged text (WidgetPages.bind): the pages go into ticker_pages; 12 s a news page, 8 s a text page.
for name, ms, anim, way in (("ticker_news_rtl", 12000, "page_side", "rtl"), ("ticker_news_ltr", 12000, "page_right", "ltr"),
                            ("ticker_vertical", 8000, "page_up", None), ("ticker_tile", 8000, "credits_up", None)):
    write("layout", name, E("ViewFlipper", id="ticker_pages", autoStart="true", flipInterval=ms,
          inAnimation=f"@anim/{anim}_in", outAnimation=f"@anim/{anim}_out", layoutDirection=way))

# Cells of the custom widget and of the calendar rows: a label strip over the module's content.
default = [text("custom_content", 14, maxLines="3", ellipsize="end"), font("custom_content"),
           E("FrameLayout", id="custom_flipper", visibility="gone")]
for name, content, way in (
        ("custom_cell", default, None), ("custom_news_cell", default, "ltr"), ("custom_news_cell_rtl", default, "rtl"),
        ("custom_clock_cell", [E("TextClock", id="custom_clock", gravity="center", format12Hour="HH:mm",
                                 format24Hour="HH:mm", textColor=WHITE, textSize="26sp")], None),
        ("custom_calendar_cell", [E("ImageView", id="custom_calendar", scaleType="fitCenter")], None),
        ("custom_dates_cell", [E("LinearLayout", *(text(f"custom_date{i}", 12, h=0, layout_weight="1", maxLines="1")
                                                   for i in range(3)), orientation="vertical")], None)):
    write("layout", name, E("LinearLayout", labelled("custom_label", 12, id="custom_label_shell", h=20),
                            E("FrameLayout", *content, h=0, layout_weight="1"),
                            id="custom_cell", w=0, layout_weight="1", layout_margin="2dp", padding="1dp",
                            orientation="vertical", background="@drawable/date_cell", layoutDirection=way))

# 48 equal tap cells across a news strip (NewsLinks.bind).
write("layout", "news_touch_grid", E("LinearLayout", *(E("FrameLayout", id=f"news_tap_{i}", w=0, layout_weight="1")
                                                       for i in range(48)), orientation="horizontal", layoutDirection="ltr"))

# Placeholder sounds: a short sine tone at its own pitch for each raw name (AzanAudio, ShortAudio, ReminderSounds).
sounds = ["azan_" + k for k in ("aghaei", "aghati", "chime", "entezar", "ghalwash", "mansouri", "moazzenzadeh",
                                "salawat", "salim", "shakernejad")] + ["dhikr_goal", "dhikr_registered"] + \
         ["dua_" + k for k in ("faraj", "hujjat", "noor", "sari")] + \
         ["reminder_" + k for k in ("attached_10", "attached_15", "attached_20", "attached_25", "attached_5", "ding_classic",
                                    "ding_glass", "ding_soft", "ding_triple", "tune_breeze", "tune_dawn", "tune_light",
                                    "tune_peace")]
for i, name in enumerate(sounds):
    with wave.open(os.path.join(res, "raw", name + ".wav"), "wb") as w:
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
        w.writeframes(bytes(int(128 + 90 * math.sin(2 * math.pi * (330 + 30 * i) * t / 8000)) for t in range(3200)))
