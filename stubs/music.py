"""Stand-in for the music service the app's music tab talks to (music/MusicApi.kt), which can't be
had here. It answers what MusicApi asks from its own small catalogue and keeps its state in memory:
songs (artist, album, cover, duration), LRC lyrics, accounts known by their MUSIC_U cookie (unknown
cookies are refused), each account's playlists, a web login page that sets that cookie, play URLs
to WAV tones it makes itself (one tone per song, as long as the song) and covers it draws itself.

Usage:
    python3 stubs/music.py [--port 8791]

Accounts (login name / password / cookie): qingyu / fishpw / MUSIC_U=qy-7f3a,
ayuan / riverpw / MUSIC_U=ay-19c2. Listens on 127.0.0.1 only. Errors answer {"msg": "..."}.
"""
import argparse
import io
import json
import math
import re
import struct
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# id, name, artist, album, seconds, lyric lines (spread over the song), playable
SONGS = [
    (101, "鱼塘晚风", "青鳞", "水面", 24, ["晚风吹过鱼塘", "水面起了涟漪", "小鱼游回家", "灯一盏一盏亮"], True),
    (102, "鱼塘清晨", "青鳞", "水面", 31, ["清晨的雾还没散", "荷叶上有露水", "第一条鱼醒来"], True),
    (103, "小河淌水", "阿沅", "", 28, ["小河弯弯", "流过石桥", "流到远方"], True),
    (104, "月光鱼", "阿沅", "夜游", 36, ["月光落进水里", "变成一条银鱼", "它不说话", "只是游"], True),
    (105, "深海来信", "潜流乐队", "深海", 22, ["信从深海寄来", "字都泡软了"], True),
    (106, "浅滩", "潜流乐队", "深海", 33, [], True),
    (107, "无声的鱼", "潜流乐队", "深海", 20, ["这首没有版权"], False),
]
ACCOUNTS = {
    "qy-7f3a": {"uid": 9001, "login": "qingyu", "password": "fishpw", "nickname": "青鱼"},
    "ay-19c2": {"uid": 9002, "login": "ayuan", "password": "riverpw", "nickname": "阿沅"},
}
PLAYLISTS = {  # id -> owner uid, name, song ids
    501: (9001, "通勤路上", [101, 103, 105]),
    502: (9001, "睡前", [104, 106]),
    503: (9002, "阿沅的收藏", [102, 104]),
}
CACHE = {}
LOCK = threading.Lock()


class MusicError(Exception):
    def __init__(self, status, msg):
        super().__init__(msg)
        self.status, self.msg = status, msg


def song_json(req, s):
    return {"id": s[0], "name": s[1], "artist": s[2], "album": s[3],
            "cover": "%s/cover/%d.png" % (req.base(), s[0]), "durationMs": s[4] * 1000}


def song(sid):
    for s in SONGS:
        if s[0] == sid:
            return s
    raise MusicError(404, "没有这首歌")


def account(req, required=True):
    cookies = dict(p.strip().split("=", 1) for p in (req.headers.get("Cookie") or "").split(";") if "=" in p)
    a = ACCOUNTS.get(cookies.get("MUSIC_U", "").strip())
    if a is None and required:
        raise MusicError(401, "Cookie 无效或已过期")
    return a


def search(req, q):
    k = q.get("keywords", [""])[0].strip().lower()
    if not k:
        raise MusicError(400, "关键词是空的")
    limit, offset = int(q.get("limit", ["30"])[0]), int(q.get("offset", ["0"])[0])
    hits = [s for s in SONGS if any(k in f.lower() for f in s[1:4])]
    return {"songs": [song_json(req, s) for s in hits[offset:offset + limit]], "total": len(hits)}


def lyric(req, q):
    s = song(int(q.get("id", ["0"])[0]))
    step = s[4] * 1000 // max(len(s[5]), 1)
    lines = ["[ti:%s]" % s[1]] + ["[%02d:%02d.%02d]%s" % (t // 60000, t // 1000 % 60, t % 1000 // 10, text)
                                  for t, text in ((i * step, x) for i, x in enumerate(s[5]))]
    return {"lrc": "\n".join(lines) if s[5] else ""}


def me(req, q):
    a = account(req)
    return {"account": {"uid": a["uid"], "nickname": a["nickname"], "avatar": ""}}


def playlists(req, q):
    a = account(req)
    uid = int(q.get("uid", ["0"])[0])
    if uid != a["uid"]:
        raise MusicError(403, "只能看自己的歌单")
    return {"playlists": [{"id": pid, "name": p[1], "trackCount": len(p[2]),
                           "cover": "%s/cover/%d.png" % (req.base(), p[2][0])}
                          for pid, p in sorted(PLAYLISTS.items()) if p[0] == uid]}


def tracks(req, q):
    a = account(req)
    p = PLAYLISTS.get(int(q.get("id", ["0"])[0]))
    if p is None or p[0] != a["uid"]:
        raise MusicError(404, "没有这个歌单")
    return {"songs": [song_json(req, song(i)) for i in p[2]]}


def song_url(req, q):
    s = song(int(q.get("id", ["0"])[0]))
    account(req, required=False)
    return {"url": "%s/audio/%d.wav" % (req.base(), s[0]) if s[6] else ""}


def wav(sid):
    """A tone as long as the song: 8 kHz mono 16-bit PCM, pitch from the song id."""
    if ("wav", sid) not in CACHE:
        s, rate = song(sid), 8000
        hz = 220 + (sid % 10) * 55
        n = s[4] * rate
        pcm = struct.pack("<%dh" % n, *(int(6000 * math.sin(2 * math.pi * hz * i / rate)) for i in range(n)))
        buf = io.BytesIO()
        buf.write(b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " +
                  struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16) + b"data" + struct.pack("<I", len(pcm)) + pcm)
        CACHE[("wav", sid)] = buf.getvalue()
    return CACHE[("wav", sid)]


def png(sid):
    """A 64x64 cover in one colour taken from the song id."""
    r, g, b = (sid * 67) % 256, (sid * 131) % 256, (sid * 193) % 256
    raw = b"".join(b"\x00" + bytes((r, g, b)) * 64 for _ in range(64))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


LOGIN_PAGE = """<!doctype html><meta charset="utf-8"><title>登录</title>
<form method="post" action="/login"><p>%s</p>
<input name="login" placeholder="账号"><input name="password" type="password" placeholder="密码">
<button>登录</button></form>"""


def login_page(req, q):
    return ("text/html; charset=utf-8", (LOGIN_PAGE % "").encode("utf-8"), {})


def login_post(req, q):
    form = parse_qs(req.raw.decode("utf-8"))
    name, pw = form.get("login", [""])[0], form.get("password", [""])[0]
    for token, a in ACCOUNTS.items():
        if a["login"] == name and a["password"] == pw:
            page = "<!doctype html><meta charset='utf-8'><p>登录成功，%s</p>" % a["nickname"]
            return ("text/html; charset=utf-8", page.encode("utf-8"), {"Set-Cookie": "MUSIC_U=%s; Path=/" % token})
    return ("text/html; charset=utf-8", (LOGIN_PAGE % "账号或密码不对").encode("utf-8"), {})


ROUTES = [
    ("GET", re.compile(r"/search$"), search),
    ("GET", re.compile(r"/lyric$"), lyric),
    ("GET", re.compile(r"/account$"), me),
    ("GET", re.compile(r"/playlists$"), playlists),
    ("GET", re.compile(r"/playlist/tracks$"), tracks),
    ("GET", re.compile(r"/song/url$"), song_url),
    ("GET", re.compile(r"/audio/(\d+)\.wav$"), lambda req, q: ("audio/wav", wav(int(req.m.group(1))), {})),
    ("GET", re.compile(r"/cover/(\d+)\.png$"), lambda req, q: ("image/png", png(int(req.m.group(1))), {})),
    ("GET", re.compile(r"/login$"), login_page),
    ("POST", re.compile(r"/login$"), login_post),
]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, *args):
        pass

    def base(self):
        return "http://%s" % (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1])

    def dispatch(self):
        url = urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        self.raw = self.rfile.read(n) if n > 0 else b""
        status, kind, data, extra = 200, "application/json; charset=utf-8", None, {}
        try:
            for meth, pat, fn in ROUTES:
                self.m = pat.match(url.path)
                if self.m and meth == self.command:
                    with LOCK:
                        out = fn(self, parse_qs(url.query))
                    break
            else:
                raise MusicError(404, "没有这个接口")
            if isinstance(out, tuple):
                kind, data, extra = out
            else:
                data = json.dumps(out, ensure_ascii=False).encode("utf-8")
        except MusicError as e:
            status, data = e.status, json.dumps({"msg": e.msg}, ensure_ascii=False).encode("utf-8")
        except (ValueError, KeyError) as e:
            status, data = 400, json.dumps({"msg": "参数不对：%s" % e}, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = dispatch


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the music service.")
    ap.add_argument("--port", type=int, default=8791)
    a = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print("music stand-in listening on http://127.0.0.1:%d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
