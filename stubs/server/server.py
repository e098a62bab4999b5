#!/usr/bin/env python3
"""Stand-in for the show server that com.dranetra.network.NetworkClient talks to.

The real server's protocol is unknown; this one is the project's own: POST <base>/<endpoint>
with a JSON body, answered with JSON (or raw bytes for the show database and lead pictures).
A failure is an HTTP status other than 200 with {"message": ...}. Attendee pictures are served
by GET <base>/attendee_picture/<event_id>/<badge_id>.

Python 3 standard library only. State lives in <data>/state.sqlite, seeded from seed.json on
first start with dates relative to the seeding day. Built show databases go to <data>/dbs and
e-mailed lead files and debug uploads to <data>/outbox. While shows.db_ready_ms is ahead, a show's
new database is still being prepared and its download is answered 202.

    python3 stubs/server/server.py [--port 8089] [--data DIR]
"""
import argparse
import base64
import json
import os
import sqlite3
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
UNKNOWN_NICKNAME = "Unknown Mobile User"


# ---- AES-128/ECB/PKCS5 encryption (ATTENDEE values are stored encrypted with the show key) ----

def _xt(b):
    return ((b << 1) ^ (0x1B if b & 0x80 else 0)) & 0xFF


def _make_sbox():
    sbox, p, q = [0] * 256, 1, 1
    while True:
        p = (p ^ (p << 1) ^ (0x1B if p & 0x80 else 0)) & 0xFF
        q ^= q << 1
        q ^= q << 2
        q ^= q << 4
        q &= 0xFF
        if q & 0x80:
            q ^= 0x09
        rot = lambda s: ((q << s) | (q >> (8 - s))) & 0xFF
        sbox[p] = q ^ rot(1) ^ rot(2) ^ rot(3) ^ rot(4) ^ 0x63
        if p == 1:
            break
    sbox[0] = 0x63
    return sbox


SBOX = _make_sbox()


def _expand_key(key):
    w, rcon = list(key), 1
    for i in range(16, 176, 4):
        t = w[i - 4:i]
        if i % 16 == 0:
            t = [SBOX[b] for b in t[1:] + t[:1]]
            t[0] ^= rcon
            rcon = _xt(rcon)
        w += [w[i - 16 + j] ^ t[j] for j in range(4)]
    return w


def _encrypt_block(block, w):
    s = [b ^ k for b, k in zip(block, w[:16])]
    for r in range(1, 11):
        s = [SBOX[b] for b in s]
        s = [s[(i + 4 * (i % 4)) % 16] for i in range(16)]
        if r < 10:
            m = []
            for c in range(0, 16, 4):
                a0, a1, a2, a3 = s[c:c + 4]
                m += [_xt(a0) ^ _xt(a1) ^ a1 ^ a2 ^ a3, a0 ^ _xt(a1) ^ _xt(a2) ^ a2 ^ a3,
                      a0 ^ a1 ^ _xt(a2) ^ _xt(a3) ^ a3, _xt(a0) ^ a0 ^ a1 ^ a2 ^ _xt(a3)]
            s = m
        s = [b ^ k for b, k in zip(s, w[16 * r:16 * r + 16])]
    return bytes(s)


def aes_encrypt_b64(text, key_b64):
    w = _expand_key(base64.b64decode(key_b64))
    data = (text or "").encode("utf-8")
    pad = 16 - len(data) % 16
    data += bytes([pad]) * pad
    return base64.b64encode(b"".join(_encrypt_block(data[i:i + 16], w) for i in range(0, len(data), 16))).decode()


# ---- helpers ----

def png(rgb, size=64):
    raw = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def now_ms():
    return int(time.time() * 1000)


def gmt(ms):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(ms / 1000.0))


def quote(name):
    return '"%s"' % name.replace('"', '""')


class Fail(Exception):
    def __init__(self, status, message=""):
        Exception.__init__(self, message)
        self.status, self.message = status, message


SCHEMA = """
CREATE TABLE shows (event_id INTEGER PRIMARY KEY, token TEXT UNIQUE, name TEXT, key TEXT, start_ms INTEGER,
  end_ms INTEGER, version INTEGER, logo TEXT, logo_url TEXT, contractor_logo TEXT, contractor_url TEXT, settings TEXT,
  db_ready_ms INTEGER DEFAULT 0);
CREATE TABLE codes (code TEXT PRIMARY KEY, event_id INTEGER, shared INTEGER, info TEXT);
CREATE TABLE activations (device_id TEXT, event_id INTEGER, code TEXT, nickname TEXT, activated_ms INTEGER,
  logo_fetched INTEGER DEFAULT 0, PRIMARY KEY (device_id, event_id));
CREATE TABLE meta (event_id INTEGER, column_name TEXT, is_base INTEGER, is_extended INTEGER, order_base INTEGER,
  order_extended INTEGER, is_editable INTEGER, badge_field INTEGER);
CREATE TABLE attendees (event_id INTEGER, scan_code TEXT, fields TEXT, picture TEXT, PRIMARY KEY (event_id, scan_code));
CREATE TABLE tags (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, type INTEGER, name TEXT,
  report_type INTEGER, hidden INTEGER DEFAULT 0);
CREATE TABLE tag_values (id INTEGER PRIMARY KEY AUTOINCREMENT, tag_id INTEGER, type INTEGER, value TEXT);
CREATE TABLE leads (event_id INTEGER, device_id TEXT, scan_code TEXT, scan_ts INTEGER, note TEXT, tote_bag TEXT,
  last_modified INTEGER, sync_date INTEGER, fields TEXT, tags TEXT, PRIMARY KEY (event_id, device_id, scan_code));
CREATE TABLE pictures (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, device_id TEXT, scan_code TEXT, data BLOB);
CREATE TABLE masters (event_id INTEGER, device_id TEXT, name TEXT, login TEXT, PRIMARY KEY (event_id, device_id, login));
CREATE TABLE rooms (event_id INTEGER, room_id INTEGER, name TEXT, capacity INTEGER, last_reset_ms INTEGER DEFAULT 0,
  PRIMARY KEY (event_id, room_id));
CREATE TABLE sessions (event_id INTEGER, room_id INTEGER, title TEXT, start_ms INTEGER, end_ms INTEGER);
CREATE TABLE scans (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, room_id INTEGER, badge TEXT,
  direction TEXT, ts INTEGER, device_id TEXT);
CREATE TABLE temps (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, device_id TEXT, badge TEXT,
  first_name TEXT, last_name TEXT, ts INTEGER, result INTEGER, reading REAL, received_ms INTEGER);
"""


def seed(db, path):
    with open(path) as f:
        data = json.load(f)
    t = time.localtime()
    midnight = int(time.mktime((t.tm_year, t.tm_mon, t.tm_mday, 0, 0, 0, 0, 0, -1))) * 1000
    hour, day, now = 3600 * 1000, 24 * 3600 * 1000, now_ms()
    for s in data["shows"]:
        ev = s["event_id"]
        db.execute("INSERT INTO shows VALUES (?,?,?,?,?,?,1,?,?,?,?,?,0)",
                   (ev, s["token"], s["name"], s["key"], midnight + s["start_day"] * day,
                    midnight + (s["end_day"] + 1) * day - 1000, json.dumps(s["logo"]), s["logo_url"],
                    json.dumps(s["contractor_logo"]), s["contractor_url"], json.dumps(data["settings"])))
        for code, info in s["codes"].items():
            reg = {"reg_code": code, "test_exhibitor": "0", "consignment_exhibitor": "0",
                   "custom_qualifiers": "1", "custom_surveys": "1", "language_of_preference": "en"}
            reg.update({k: v for k, v in info.items() if k != "shared"})
            db.execute("INSERT INTO codes VALUES (?,?,?,?)", (code, ev, 1 if info.get("shared") else 0, json.dumps(reg)))
        for m in data["meta"]:
            db.execute("INSERT INTO meta VALUES (?,?,?,?,?,?,?,?)", [ev] + m)
        for a in s["attendees"]:
            fields = {k: v for k, v in a.items() if k != "picture"}
            db.execute("INSERT INTO attendees VALUES (?,?,?,?)", (ev, a["BadgeID"], json.dumps(fields),
                                                                 json.dumps(a["picture"]) if "picture" in a else None))
        for tag in s["tags"]:
            tid = db.execute("INSERT INTO tags (event_id, type, name, report_type) VALUES (?,?,?,?)",
                             (ev, tag["type"], tag["name"], tag["report_type"])).lastrowid
            for vtype, value in tag["values"]:
                db.execute("INSERT INTO tag_values (tag_id, type, value) VALUES (?,?,?)", (tid, vtype, value))
        for r in s["rooms"]:
            db.execute("INSERT INTO rooms (event_id, room_id, name, capacity) VALUES (?,?,?,?)",
                       (ev, r["room_id"], r["name"], r["capacity"]))
            for se in r["sessions"]:
                db.execute("INSERT INTO sessions VALUES (?,?,?,?,?)", (ev, r["room_id"], se["title"],
                                                                       now + se["start_hour"] * hour, now + se["end_hour"] * hour))


class Server:
    def __init__(self, data_dir):
        self.dir, self.base = data_dir, ""
        for sub in ("dbs", "outbox"):
            os.makedirs(os.path.join(data_dir, sub), exist_ok=True)
        path = os.path.join(data_dir, "state.sqlite")
        fresh = not os.path.exists(path)
        self.db = sqlite3.connect(path, check_same_thread=False)
        self.db.row_factory = sqlite3.Row
        self.lock = threading.Lock()
        if fresh:
            self.db.executescript(SCHEMA)
            seed(self.db, os.path.join(HERE, "seed.json"))
            self.db.commit()

    def q(self, sql, args=()):
        return self.db.execute(sql, args).fetchall()

    def one(self, sql, args=()):
        return self.db.execute(sql, args).fetchone()

    # ---- lookups ----

    def show_for(self, dev, token):
        row = self.one("SELECT s.*, a.code, a.nickname, a.logo_fetched FROM shows s JOIN activations a "
                       "ON a.event_id = s.event_id WHERE s.token = ? AND a.device_id = ?", (token, dev))
        if row is None:
            raise Fail(403, "Device ID/Token not found on server")
        return row

    def activated(self, dev, event_id):
        return self.one("SELECT 1 FROM activations WHERE device_id = ? AND event_id = ?", (dev, event_id)) is not None

    def event_json(self, s, act):
        return {"token": s["token"], "name": s["name"], "key": s["key"], "event_id": s["event_id"],
                "start_date": s["start_ms"], "end_date": s["end_ms"], "db_version": 0,
                "reload_image": not act["logo_fetched"], "nickname": act["nickname"] or UNKNOWN_NICKNAME}

    def bump(self, event_id):
        self.db.execute("UPDATE shows SET version = version + 1 WHERE event_id = ?", (event_id,))

    # ---- activations and profile ----

    def activate(self, b):
        dev, code = b["device_id"], b["reg_code"].strip().lower()
        c = self.one("SELECT * FROM codes WHERE code = ?", (code,))
        if c is None:
            raise Fail(403, "Invalid registration code")
        s = self.one("SELECT * FROM shows WHERE event_id = ?", (c["event_id"],))
        if s["end_ms"] < now_ms():
            raise Fail(406, "%s has ended; its codes can no longer be activated." % s["name"])
        if not c["shared"] and self.one("SELECT 1 FROM activations WHERE code = ?", (code,)):
            raise Fail(409, "Registration code already used")
        old = self.one("SELECT * FROM activations WHERE device_id = ? AND event_id = ?", (dev, s["event_id"]))
        self.db.execute("INSERT OR REPLACE INTO activations VALUES (?,?,?,?,?,0)",
                        (dev, s["event_id"], code, old["nickname"] if old else None, now_ms()))
        return self.event_json(s, self.one("SELECT * FROM activations WHERE device_id = ? AND event_id = ?",
                                           (dev, s["event_id"])))

    def events(self, b):
        rows = self.q("SELECT s.*, a.nickname, a.logo_fetched FROM activations a JOIN shows s "
                      "ON s.event_id = a.event_id WHERE a.device_id = ? ORDER BY a.activated_ms", (b["device_id"],))
        if not rows:
            raise Fail(204)
        return {"events": [self.event_json(r, r) for r in rows]}

    def profile(self, b):
        s = self.show_for(b["device_id"], b["token"])
        self.db.execute("UPDATE activations SET nickname = ? WHERE device_id = ? AND event_id = ?",
                        (b["nickname"], b["device_id"], s["event_id"]))
        return {}

    def link_master(self, b):
        s = self.show_for(b["device_id"], b["token"])
        self.db.execute("INSERT OR REPLACE INTO masters VALUES (?,?,?,?)",
                        (s["event_id"], b["device_id"], b["name"], b["login"].strip().lower()))
        return {}

    def unlink_master(self, b):
        s = self.show_for(b["device_id"], b["token"])
        self.db.execute("DELETE FROM masters WHERE event_id = ? AND device_id = ? AND login = ?",
                        (s["event_id"], b["device_id"], b["login"].strip().lower()))
        return {}

    def masters(self, b):
        s = self.show_for(b["device_id"], b["token"])
        return {"accounts": [{"name": r["name"], "login": r["login"]} for r in self.q(
            "SELECT * FROM masters WHERE event_id = ? AND device_id = ? ORDER BY name", (s["event_id"], b["device_id"]))]}

    def unlink(self, b):
        dev, token = b["device_id"], b.get("token", "")
        if token == "":
            self.db.execute("DELETE FROM activations WHERE device_id = ?", (dev,))
            return {"success": True}
        s = self.one("SELECT event_id FROM shows WHERE token = ?", (token,))
        n = self.db.execute("DELETE FROM activations WHERE device_id = ? AND event_id = ?",
                            (dev, s["event_id"] if s else -1)).rowcount
        return {"success": n > 0}

    # ---- logos ----

    def image(self, b):
        dev, kind = b["device_id"], str(b["type"])
        if b.get("token"):
            s = self.show_for(dev, b["token"])
        else:
            s = self.one("SELECT s.* FROM activations a JOIN shows s ON s.event_id = a.event_id "
                         "WHERE a.device_id = ? ORDER BY a.activated_ms DESC LIMIT 1", (dev,))
            if s is None:
                raise Fail(204)
        if kind == "2":
            color, url = s["contractor_logo"], s["contractor_url"]
        else:
            color, url = s["logo"], s["logo_url"]
            self.db.execute("UPDATE activations SET logo_fetched = 1 WHERE device_id = ? AND event_id = ?",
                            (dev, s["event_id"]))
        return {"url": url, "image": base64.b64encode(png(json.loads(color))).decode()}

    # ---- show database ----

    def db_version(self, b):
        return {"version": self.show_for(b["device_id"], b["token"])["version"]}

    def database(self, b):
        dev = b["device_id"]
        s = self.show_for(dev, b["token"])
        if s["db_ready_ms"] > now_ms():
            raise Fail(202, "The show database is still being prepared")
        ev = s["event_id"]
        path = os.path.join(self.dir, "dbs", "%d_%s.sqlite" % (ev, "".join(ch for ch in dev if ch.isalnum())))
        if os.path.exists(path):
            os.remove(path)
        out = sqlite3.connect(path)
        meta = self.q("SELECT * FROM meta WHERE event_id = ? ORDER BY rowid", (ev,))
        cols = [m["column_name"] for m in meta]
        extra = "".join(", %s TEXT" % quote(c) for c in cols)
        out.executescript("""
            CREATE TABLE ATTENDEE_META (column_name TEXT, is_base INTEGER, is_extended INTEGER, order_base INTEGER,
              order_extended INTEGER, is_editable INTEGER, badge_field INTEGER);
            CREATE TABLE ATTENDEE (_scan_code TEXT%s);
            CREATE TABLE LEAD (_id INTEGER PRIMARY KEY AUTOINCREMENT, _scan_code TEXT, _scan_timestamp INTEGER,
              _note TEXT, _tote_bag TEXT, _sync_date INTEGER, _last_modified INTEGER%s);
            CREATE TABLE LEAD_HAS_TAG (lead_scan_code TEXT, tag_id INTEGER, tag_value_id INTEGER, value TEXT);
            CREATE TABLE PICTURE (id INTEGER PRIMARY KEY AUTOINCREMENT, lead_scan_code TEXT, server_id INTEGER, pic TEXT);
            CREATE TABLE TAG (id INTEGER PRIMARY KEY, server_id INTEGER, type INTEGER, name TEXT, report_type INTEGER,
              is_hidden INTEGER);
            CREATE TABLE TAG_VALUE (id INTEGER PRIMARY KEY, server_id INTEGER, type INTEGER, value TEXT, tag_id INTEGER);
            CREATE TABLE SHOW_SETTINGS (name TEXT, value TEXT);
            CREATE TABLE REGISTRATION_INFO (name TEXT, value TEXT);
        """ % (extra, extra))
        for m in meta:
            out.execute("INSERT INTO ATTENDEE_META VALUES (?,?,?,?,?,?,?)", tuple(m)[1:])
        marks = ",".join("?" * (len(cols) + 1))
        for a in self.q("SELECT * FROM attendees WHERE event_id = ?", (ev,)):
            f = json.loads(a["fields"])
            out.execute("INSERT INTO ATTENDEE VALUES (%s)" % marks,
                        [a["scan_code"]] + [aes_encrypt_b64(f.get(c, ""), s["key"]) for c in cols])
        names = ", ".join(["_scan_code", "_scan_timestamp", "_note", "_tote_bag", "_sync_date", "_last_modified"]
                          + [quote(c) for c in cols])
        for l in self.q("SELECT * FROM leads WHERE event_id = ? AND device_id = ? ORDER BY scan_ts", (ev, dev)):
            f = json.loads(l["fields"])
            out.execute("INSERT INTO LEAD (%s) VALUES (%s)" % (names, ",".join("?" * (len(cols) + 6))),
                        [l["scan_code"], l["scan_ts"], l["note"], l["tote_bag"], l["sync_date"], l["last_modified"]]
                        + [f.get(c) for c in cols])
            for tag_id, value_id, value in json.loads(l["tags"]):
                out.execute("INSERT INTO LEAD_HAS_TAG VALUES (?,?,?,?)", (l["scan_code"], tag_id, value_id, value))
        for p in self.q("SELECT id, scan_code FROM pictures WHERE event_id = ? AND device_id = ?", (ev, dev)):
            out.execute("INSERT INTO PICTURE (lead_scan_code, server_id, pic) VALUES (?,?,NULL)", (p["scan_code"], p["id"]))
        for t in self.q("SELECT * FROM tags WHERE event_id = ?", (ev,)):
            out.execute("INSERT INTO TAG VALUES (?,?,?,?,?,?)",
                        (t["id"], t["id"], t["type"], t["name"], t["report_type"], t["hidden"]))
            for v in self.q("SELECT * FROM tag_values WHERE tag_id = ?", (t["id"],)):
                out.execute("INSERT INTO TAG_VALUE VALUES (?,?,?,?,?)", (v["id"], v["id"], v["type"], v["value"], t["id"]))
        out.executemany("INSERT INTO SHOW_SETTINGS VALUES (?,?)", json.loads(s["settings"]).items())
        code = self.one("SELECT info FROM codes WHERE code = ?", (s["code"],))
        out.executemany("INSERT INTO REGISTRATION_INFO VALUES (?,?)", json.loads(code["info"]).items())
        out.commit()
        out.close()
        with open(path, "rb") as f:
            return f.read(), {"X-Db-Version": str(s["version"])}

    # ---- tags, leads, pictures ----

    def resolve_tag(self, ev, t):
        """Server ids of a device's tag and of the values given, creating what the server lacks."""
        row = None
        if t.get("server_id", -1) != -1:
            row = self.one("SELECT id FROM tags WHERE id = ? AND event_id = ?", (t["server_id"], ev))
        if row is None:
            row = self.one("SELECT id FROM tags WHERE event_id = ? AND type = ? AND name = ?", (ev, t["type"], t["name"]))
        created = row is None
        tag_id = row["id"] if row else self.db.execute(
            "INSERT INTO tags (event_id, type, name, report_type) VALUES (?,?,?,?)",
            (ev, t["type"], t["name"], t.get("report_type", 0))).lastrowid
        value_ids = []
        for v in t.get("values", []):
            vr = None
            if v.get("server_id", -1) != -1:
                vr = self.one("SELECT id FROM tag_values WHERE id = ? AND tag_id = ?", (v["server_id"], tag_id))
            if vr is None:
                vr = self.one("SELECT id FROM tag_values WHERE tag_id = ? AND value = ?", (tag_id, v["value"]))
            if vr is None:
                created = True
                value_ids.append(self.db.execute("INSERT INTO tag_values (tag_id, type, value) VALUES (?,?,?)",
                                                 (tag_id, v["type"], v["value"])).lastrowid)
            else:
                value_ids.append(vr["id"])
        return tag_id, value_ids, created

    def tags(self, b):
        s = self.show_for(b["device_id"], b["token"])
        result, changed = [], False
        for t in b["tags"]:
            tag_id, value_ids, created = self.resolve_tag(s["event_id"], t)
            changed = changed or created
            self.db.execute("UPDATE tags SET hidden = 0, report_type = ? WHERE id = ?", (t.get("report_type", 0), tag_id))
            result.append(dict(t, server_id=tag_id, values=[dict(v, server_id=i) for v, i in zip(t["values"], value_ids)]))
        if changed:
            self.bump(s["event_id"])
        return {"tags": result}

    def hide_tags(self, b):
        s = self.show_for(b["device_id"], b["token"])
        for t in b["tags"]:
            tag_id = self.resolve_tag(s["event_id"], dict(t, values=[]))[0]
            self.db.execute("UPDATE tags SET hidden = 1 WHERE id = ?", (tag_id,))
        self.bump(s["event_id"])
        return {}

    def leads(self, b):
        dev = b["device_id"]
        s = self.show_for(dev, b["token"])
        sync = now_ms()
        for l in b["leads"]:
            links = []
            for t in l.get("tags", []):
                tag_id, value_ids, _ = self.resolve_tag(s["event_id"], t)
                if value_ids:
                    links += [[tag_id, i, v.get("comment") or ""] for v, i in zip(t["values"], value_ids)]
                else:
                    links.append([tag_id, -1, ""])
            self.db.execute("INSERT OR REPLACE INTO leads VALUES (?,?,?,?,?,?,?,?,?,?)",
                            (s["event_id"], dev, l["scan_code"], l.get("scan_timestamp", 0), l.get("note", ""),
                             l.get("tote_bag", ""), max(l.get("last_modified", -1), 0) or sync, sync,
                             json.dumps(l.get("fields", {})), json.dumps(links)))
        return {"sync_time": sync}

    def picture_upload(self, b):
        s = self.show_for(b["device_id"], b["token"])
        pid = self.db.execute("INSERT INTO pictures (event_id, device_id, scan_code, data) VALUES (?,?,?,?)",
                              (s["event_id"], b["device_id"], b["scan_code"], base64.b64decode(b["data"]))).lastrowid
        return {"server_id": pid}

    def picture(self, b):
        s = self.show_for(b["device_id"], b["token"])
        row = self.one("SELECT data FROM pictures WHERE id = ? AND event_id = ?", (b["server_id"], s["event_id"]))
        if row is None:
            raise Fail(404, "Picture not found")
        return bytes(row["data"]), {}

    def picture_delete(self, b):
        s = self.show_for(b["device_id"], b["token"])
        n = self.db.execute("DELETE FROM pictures WHERE id = ? AND event_id = ? AND device_id = ?",
                            (b["server_id"], s["event_id"], b["device_id"])).rowcount
        return {"deleted": n > 0}

    def scan_attendee(self, b):
        s = self.show_for(b["device_id"], b["token"])
        a = self.one("SELECT fields FROM attendees WHERE event_id = ? AND scan_code = ?", (s["event_id"], b["scan_code"]))
        if a is None:
            raise Fail(404, "Attendee not found")
        return {"fields": json.loads(a["fields"])}

    # ---- outbox ----

    def outbox(self, dev, kind, info, files):
        folder = os.path.join(self.dir, "outbox", "%d_%s_%s" % (now_ms(), kind, "".join(c for c in dev if c.isalnum())))
        os.makedirs(folder)
        with open(os.path.join(folder, "message.json"), "w") as f:
            json.dump(info, f, indent=1)
        for fl in files:
            with open(os.path.join(folder, os.path.basename(fl["name"]) or "file"), "wb") as f:
                f.write(base64.b64decode(fl["data"]))
        return {}

    def leads_file(self, b):
        s = self.show_for(b["device_id"], b["token"])
        info = {"to": b["email"], "message": b["message"], "inline": b["inline"] == "1", "show": s["name"],
                "device_id": b["device_id"]}
        return self.outbox(b["device_id"], "leads", info, [b["file"]])

    def debug_info(self, b):
        info = {k: v for k, v in b.items() if k != "files"}
        return self.outbox(b["device_id"], "debug", info, b["files"])

    # ---- rooms and scans ----

    def room(self, ev, room_id):
        return self.one("SELECT * FROM rooms WHERE event_id = ? AND room_id = ?", (ev, room_id))

    def occupants(self, ev, room):
        last = {}
        for r in self.q("SELECT * FROM scans WHERE event_id = ? AND direction IN ('IN', 'OUT') ORDER BY ts, id", (ev,)):
            last[r["badge"]] = r
        return [r for r in last.values() if r["room_id"] == room["room_id"] and r["direction"] == "IN"
                and r["ts"] > room["last_reset_ms"]]

    def room_json(self, ev, room):
        return {"room_id": room["room_id"], "name": room["name"], "max_capacity": room["capacity"],
                "current_capacity": len(self.occupants(ev, room)), "last_reset": gmt(room["last_reset_ms"])}

    def rooms(self, b):
        ev = b["event_id"]
        if not self.activated(b["device_id"], ev):
            raise Fail(403, "Device not activated for this event")
        return {"rooms": [self.room_json(ev, r) for r in self.q("SELECT * FROM rooms WHERE event_id = ?", (ev,))]}

    def location(self, r, ev):
        if r is None:
            return None
        room = self.room(ev, r["room_id"])
        return {"room_id": r["room_id"], "room_name": room["name"] if room else "", "direction": r["direction"],
                "time": gmt(r["ts"])}

    def scan_in_out(self, b):
        ev, room_id, badge, ts = b["event_id"], b["room_id"], b["badge_id"], b["timestamp"]
        direction = b["direction"].upper()
        if not self.activated(b["device_id"], ev):
            return {"error_code": 1, "error_text": "Device not activated for this event"}
        room = self.room(ev, room_id)
        if room is None and not b["attendee_info"]:
            return {"error_code": 2, "error_text": "Room %s not found" % room_id}
        a = self.one("SELECT * FROM attendees WHERE event_id = ? AND scan_code = ?", (ev, badge))
        if a is None:
            return {"error_code": 3, "error_text": "Badge %s not found" % badge}
        effective = "SELECT * FROM scans WHERE event_id = ? AND badge = ? AND direction IN ('IN', 'OUT') "
        if b["attendee_info"]:
            original = updated = self.location(self.one(effective + "ORDER BY ts DESC, id DESC LIMIT 1", (ev, badge)), ev)
        else:
            original = self.location(self.one(effective + "AND ts < ? ORDER BY ts DESC, id DESC LIMIT 1",
                                              (ev, badge, ts)), ev)
            key = (ev, room_id, badge, ts)
            same = "WHERE event_id = ? AND room_id = ? AND badge = ? AND ts = ?"
            if direction == "DELETE":
                self.db.execute("DELETE FROM scans " + same, key)
            elif self.db.execute("UPDATE scans SET direction = ?, device_id = ? " + same,
                                 (direction, b["device_id"]) + key).rowcount == 0:
                self.db.execute("INSERT INTO scans (event_id, room_id, badge, direction, ts, device_id) VALUES (?,?,?,?,?,?)",
                                (ev, room_id, badge, direction, ts, b["device_id"]))
            updated = {"room_id": room_id, "room_name": room["name"], "direction": direction, "time": gmt(ts)}
        at = ts if ts > 0 else now_ms()
        session = self.one("SELECT * FROM sessions WHERE event_id = ? AND room_id = ? AND start_ms <= ? AND end_ms >= ?",
                           (ev, room_id, at, at))
        wanted = b.get("fields") or []
        fields = {k: v for k, v in json.loads(a["fields"]).items() if not wanted or k in wanted}
        temp = self.one("SELECT * FROM temps WHERE event_id = ? AND badge = ? ORDER BY ts DESC, id DESC LIMIT 1", (ev, badge))
        room_json = self.room_json(ev, room) if room else {"room_id": room_id, "name": "", "max_capacity": 0,
                                                           "current_capacity": 0, "last_reset": gmt(0)}
        return {"error_code": 0, "error_text": "", "room": room_json, "session_valid": session is not None,
                "session": {"title": session["title"], "start": gmt(session["start_ms"]), "end": gmt(session["end_ms"])}
                if session else None,
                "attendee": {"picture_url": "%sattendee_picture/%d/%s" % (self.base, ev, badge) if a["picture"] else "",
                             "scan_code": badge, "badge_fields": fields, "original": original, "updated": updated,
                             "temperature": {"result": bool(temp["result"]), "reading": int(round(temp["reading"])),
                                             "time": gmt(temp["ts"])} if temp else None}}

    def room_attendees(self, b):
        ev = b["event_id"]
        if not self.activated(b["device_id"], ev):
            return {"error_code": 1, "error_text": "Device not activated for this event", "attendees": []}
        room = self.room(ev, b["room_id"])
        if room is None:
            return {"error_code": 2, "error_text": "Room %s not found" % b["room_id"], "attendees": []}
        return {"error_code": 0, "error_text": "",
                "attendees": [{"badge_id": r["badge"], "scan_time": gmt(r["ts"])} for r in self.occupants(ev, room)]}

    def clear_room(self, b):
        ev = b["event_id"]
        if not self.activated(b["device_id"], ev):
            return {"error_code": 1, "error_text": "Device not activated for this event"}
        n = self.db.execute("UPDATE rooms SET last_reset_ms = ? WHERE event_id = ? AND room_id = ?",
                            (now_ms(), ev, b["room_id"])).rowcount
        return {"error_code": 0, "error_text": ""} if n else {"error_code": 2, "error_text": "Room %s not found" % b["room_id"]}

    def temperature(self, b):
        ev = b["event_id"]
        if not self.activated(b["device_id"], ev):
            return {"error_code": 1, "error_text": "Device not activated for this event", "sync_time": 0,
                    "total": 0, "pass": 0, "fail": 0}
        sync = int(time.time())
        self.db.execute("INSERT INTO temps (event_id, device_id, badge, first_name, last_name, ts, result, reading, "
                        "received_ms) VALUES (?,?,?,?,?,?,?,?,?)",
                        (ev, b["device_id"], b["badge_id"], b.get("first_name"), b.get("last_name"), b["timestamp"],
                         1 if b["result"] else 0, b["reading"], sync * 1000))
        total, passed = self.one("SELECT COUNT(*), COALESCE(SUM(result), 0) FROM temps WHERE event_id = ?", (ev,))
        return {"error_code": 0, "error_text": "", "sync_time": sync, "total": total, "pass": passed,
                "fail": total - passed}

    def attendee_picture(self, ev, badge):
        row = self.one("SELECT picture FROM attendees WHERE event_id = ? AND scan_code = ?", (ev, badge))
        if row is None or row["picture"] is None:
            raise Fail(404, "No picture")
        return png(json.loads(row["picture"]), 96), {}


ENDPOINTS = {"activate", "events", "profile", "link_master", "unlink_master", "masters", "unlink", "image",
             "db_version", "database", "tags", "hide_tags", "leads", "picture_upload", "picture", "picture_delete",
             "scan_attendee", "leads_file", "debug_info", "rooms", "scan_in_out", "room_attendees", "clear_room",
             "temperature"}


class Handler(BaseHTTPRequestHandler):
    server_version = "ShowServerStandIn/1"

    def answer(self, call):
        try:
            with self.server.app.lock:
                self.server.app.base = "http://%s/" % self.headers.get("Host", "")
                try:
                    result = call()
                    self.server.app.db.commit()
                except Exception:
                    self.server.app.db.rollback()
                    raise
        except Fail as e:
            return self.send(e.status, json.dumps({"message": e.message}).encode() if e.status != 204 else b"")
        except (KeyError, ValueError, TypeError) as e:
            return self.send(400, json.dumps({"message": "Bad request: %r" % e}).encode())
        if isinstance(result, tuple):
            return self.send(200, result[0], "application/octet-stream", result[1])
        self.send(200, json.dumps(result).encode())

    def send(self, status, body, kind="application/json", headers=None):
        self.send_response(status)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        if status != 204:
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if status != 204:
            self.wfile.write(body)

    def do_POST(self):
        name = self.path.strip("/").split("?")[0]
        if name not in ENDPOINTS:
            return self.send(404, json.dumps({"message": "Unknown endpoint " + name}).encode())
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.answer(lambda: getattr(self.server.app, name)(json.loads(raw or b"{}")))

    def do_GET(self):
        parts = self.path.strip("/").split("/")
        if len(parts) == 3 and parts[0] == "attendee_picture" and parts[1].isdigit():
            return self.answer(lambda: self.server.app.attendee_picture(int(parts[1]), parts[2]))
        self.send(404, json.dumps({"message": "Not found"}).encode())


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the show server")
    ap.add_argument("--port", type=int, default=8089)
    ap.add_argument("--host", default="localhost")
    ap.add_argument("--data", default=os.path.join(HERE, "data"))
    args = ap.parse_args()
    # The state is made before the port listens, so a caller that can connect finds it.
    app = Server(args.data)
    httpd = ThreadingHTTPServer((args.host, args.port), Handler)
    httpd.app = app
    print("show server stand-in on %s:%d, data in %s" % (args.host, args.port, args.data), flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
