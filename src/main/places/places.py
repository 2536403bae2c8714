#!/usr/bin/env python3
"""Builds the places-v2.sqlite asset from places.tsv: places, regions, and the full-text table
lookup (rowid = places.id) over the names folded as PlaceCatalog.normalize folds a query."""
import sqlite3, sys, os, unicodedata, re
here = os.path.dirname(os.path.abspath(__file__))
out = sys.argv[1]
def fold(s):
    s = s.translate(str.maketrans({"ı": "i", "آ": "ا", "أ": "ا", "إ": "ا", "ٱ": "ا", "ـ": " ", "\u200c": " ", "ك": "ک", "ى": "ی", "ي": "ی"}))
    s = "".join(ch for ch in unicodedata.normalize("NFKD", s) if unicodedata.category(ch) not in ("Mn", "Me")).lower()
    return re.sub(r"\s+", " ", "".join(ch if ch.isalnum() else " " for ch in s)).strip()
if os.path.exists(out): os.remove(out)
db = sqlite3.connect(out)
db.executescript("""CREATE TABLE places(id INTEGER PRIMARY KEY, country TEXT, admin TEXT, region TEXT, district TEXT, name TEXT,
 name_fa TEXT, name_ar TEXT, latin TEXT, lat REAL, lon REAL, zone TEXT, population INTEGER);
CREATE TABLE regions(country TEXT, admin TEXT, name TEXT);
CREATE VIRTUAL TABLE lookup USING fts4(names);""")
for n, line in enumerate(l for l in open(os.path.join(here, "places.tsv"), encoding="utf-8") if not l.startswith("#")):
    country, admin, region, fa, ar, latin, lat, lon, zone, population = line.rstrip("\n").split("\t")
    db.execute("INSERT INTO places VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)", (n + 1, country, admin, region, "", latin, fa, ar, latin, float(lat), float(lon), zone, int(population)))
    db.execute("INSERT INTO lookup(rowid, names) VALUES(?,?)", (n + 1, " ".join(fold(x) for x in (latin, fa, ar, region))))
db.execute("INSERT INTO regions SELECT DISTINCT country, admin, region FROM places")
db.commit()
db.close()
