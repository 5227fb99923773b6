"""Stand-in for the app's server (which can't be had here): speaks the HTTP API as
data/Api.kt calls it, keeps real state in memory.

Usage:
    python3 stubs/server.py [--port 8789] [--admin USER:PASS] [--closed]

    --port N          listen on 127.0.0.1:N (default 8789, the first one the app probes)
    --admin USER:PASS create an account with role "admin" at start
    --closed          start with registration closed (invite code needed); default open
    --latest CODE:NAME:FILE  the app's latest release: version code, name and the APK file served
    --games DIR       game packs, DIR/<id>/<version>/index.html (+ other files); default stubs/games

Every response is a JSON object with Connection: close (the app's raw-socket client
reads to end of stream). Errors answer {"reason": "..."}. To add an endpoint, write a
handler `def h(req, m): ... return {...}` and add one line to ROUTES (a handler returning bytes
answers them as a file).
"""
import argparse
import hashlib
import json
import os
import re
import secrets
import string
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote


class ApiError(Exception):
    def __init__(self, status, reason):
        super().__init__(reason)
        self.status, self.reason = status, reason


def now_ms():
    return int(time.time() * 1000)


# ── state (all access under LOCK) ──
LOCK = threading.Lock()
USERS = {}        # id -> user dict
TOKENS = {}       # token -> user id
INVITES = []      # list of {code, note, usedAt, usedBy}
STATE = {"registrationOpen": True, "nextUid": 10001, "latest": None,
         "games": os.path.join(os.path.dirname(os.path.abspath(__file__)), "games")}
PACKS = {}        # (game id, version) -> manifest entry, hashed when first listed


def create_user(username, password, role="user"):
    uid = STATE["nextUid"]
    STATE["nextUid"] += 1
    u = {"id": "u%d" % (uid - 10000), "uid": uid, "username": username, "password": password,
         "nickname": username, "email": "", "phone": "", "avatar": "", "role": role,
         "mutedUntil": 0, "address": "", "signature": "", "createdAt": now_ms()}
    USERS[u["id"]] = u
    return u


def find_user(username):
    return next((u for u in USERS.values() if u["username"] == username), None)


def issue_token(u):
    t = secrets.token_hex(24)
    TOKENS[t] = u["id"]
    return t


def user_json(u):
    keys = ("uid", "username", "nickname", "email", "phone", "avatar", "role",
            "mutedUntil", "address", "signature")
    return {"": u["id"], **{k: u[k] for k in keys}}


def invite_json(i):
    return {"code": i["code"], "note": i["note"], "usedAt": i["usedAt"]}


def need_user(req):
    auth = req.headers.get("Authorization") or ""
    token = auth[7:].strip() if auth.startswith("Bearer ") else ""
    u = USERS.get(TOKENS.get(token, ""))
    if u is None:
        raise ApiError(401, "请先登录")
    return u


def need_admin(req):
    u = need_user(req)
    if u["role"] != "admin":
        raise ApiError(403, "只有管理员可以")
    return u


# ── handlers: (req, match) -> dict; req.body is the parsed JSON object ──
def health(req, m):
    return {"": True}


def config(req, m):
    return {"registrationOpen": STATE["registrationOpen"]}


def register(req, m):
    name = str(req.body.get("username") or "").strip()
    pw = str(req.body.get("password") or "")
    code = str(req.body.get("invite") or "").strip()
    if not name or len(name) > 32:
        raise ApiError(400, "用户名不能为空，且不超过 32 个字")
    if not pw:
        raise ApiError(400, "密码不能为空")
    if find_user(name):
        raise ApiError(409, "这个用户名已经有人用了")
    invite = None
    if not STATE["registrationOpen"]:
        if not code:
            raise ApiError(403, "现在需要邀请码才能注册")
        invite = next((i for i in INVITES if i["code"] == code.upper() and not i["usedAt"]), None)
        if invite is None:
            raise ApiError(403, "邀请码无效或已用过")
    u = create_user(name, pw)
    if invite:
        invite["usedAt"], invite["usedBy"] = now_ms(), u["id"]
    return {"token": issue_token(u), "user": user_json(u)}


def login(req, m):
    u = find_user(str(req.body.get("username") or "").strip())
    if u is None or u["password"] != str(req.body.get("password") or ""):
        raise ApiError(401, "账号或密码不对")
    return {"token": issue_token(u), "user": user_json(u)}


def me(req, m):
    return {"user": user_json(need_user(req)), "fishes": []}


def get_settings(req, m):
    need_admin(req)
    return {"registrationOpen": STATE["registrationOpen"]}


def set_settings(req, m):
    need_admin(req)
    v = req.body.get("registrationOpen")
    if not isinstance(v, bool):
        raise ApiError(400, "registrationOpen 要是 true 或 false")
    STATE["registrationOpen"] = v
    return {"registrationOpen": v}


def list_invites(req, m):
    need_admin(req)
    return {"invites": [invite_json(i) for i in INVITES]}


def create_invite(req, m):
    need_admin(req)
    alphabet = string.ascii_uppercase + string.digits
    while True:
        code = "".join(secrets.choice(alphabet) for _ in range(8))
        if all(i["code"] != code for i in INVITES):
            break
    inv = {"code": code, "note": str(req.body.get("note") or ""), "usedAt": 0, "usedBy": ""}
    INVITES.append(inv)
    return {"invite": invite_json(inv)}


def update_profile(req, m):
    u = need_user(req)
    b = req.body
    if "nickname" in b:
        nick = str(b["nickname"]).strip()
        if not nick or len(nick) > 20:
            raise ApiError(400, "昵称不能空着，且不超过 20 个字")
        u["nickname"] = nick
    if "signature" in b and len(str(b["signature"])) > 60:
        raise ApiError(400, "个性签名不超过 60 个字")
    if "email" in b and b["email"] and not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", str(b["email"]).strip()):
        raise ApiError(400, "邮箱格式不对")
    for k in ("avatar", "address", "email", "signature"):
        if k in b:
            u[k] = str(b[k]).strip()
    return {"user": user_json(u)}


def change_password(req, m):
    u = need_user(req)
    if str(req.body.get("old") or "") != u["password"]:
        raise ApiError(403, "原密码不对")
    nxt = str(req.body.get("next") or "")
    if len(nxt) < 6:
        raise ApiError(400, "新密码至少 6 位")
    u["password"] = nxt
    return {"ok": True}


def set_security(req, m):
    u = need_user(req)
    kind, value = req.body.get("kind"), str(req.body.get("value") or "").strip()
    if str(req.body.get("password") or "") != u["password"]:
        raise ApiError(403, "当前密码不对")
    if kind == "email":
        if value and not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", value):
            raise ApiError(400, "邮箱格式不对")
    elif kind == "phone":
        if value and not re.fullmatch(r"1\d{10}", value):
            raise ApiError(400, "手机号要是 11 位的大陆号码")
    else:
        raise ApiError(400, "kind 要是 email 或 phone")
    if value and any(o is not u and o[kind] == value for o in USERS.values()):
        raise ApiError(409, "已经绑在别的账号上了")
    u[kind] = value
    return {"user": user_json(u)}


def app_latest(req, m):
    r = STATE["latest"]
    if r is None:
        return {"versionCode": 0, "versionName": "", "url": "", "notes": "", "size": 0}
    return {"versionCode": r["code"], "versionName": r["name"], "url": "/api/app/download",
            "notes": r["notes"], "size": os.path.getsize(r["file"])}


def app_download(req, m):
    if STATE["latest"] is None:
        raise ApiError(404, "还没有发布的版本")
    with open(STATE["latest"]["file"], "rb") as f:
        return f.read()


def pack_entry(gid, ver):
    """A pack's manifest entry: label from <title>, notes from the description, each file's size and
    sha256 from its bytes. Hashed once, when first listed: a file changed later no longer matches."""
    if (gid, ver) not in PACKS:
        root = os.path.join(STATE["games"], gid, ver)
        files = []
        for d, _, names in sorted(os.walk(root)):
            for n in sorted(names):
                rel = os.path.relpath(os.path.join(d, n), root).replace(os.sep, "/")
                with open(os.path.join(d, n), "rb") as f:
                    data = f.read()
                files.append({"name": rel, "size": len(data), "sha256": hashlib.sha256(data).hexdigest(),
                              "url": "/api/games/files/%s/%s/%s" % (quote(gid), quote(ver), quote(rel))})
        with open(os.path.join(root, "index.html"), encoding="utf-8") as f:
            page = f.read()
        title = re.search(r"<title>(.*?)</title>", page, re.S)
        desc = re.search(r'<meta name="description" content="([^"]*)"', page)
        PACKS[(gid, ver)] = {"id": gid, "label": title.group(1).strip() if title else gid, "version": ver,
                             "entry": "index.html", "notes": desc.group(1) if desc else "",
                             "totalBytes": sum(f["size"] for f in files), "files": files}
    return PACKS[(gid, ver)]


def game_manifest(req, m):
    top = STATE["games"]
    if not os.path.isdir(top):
        raise ApiError(503, "游戏库还没准备好")
    games = []
    for gid in sorted(os.listdir(top)):
        vers = [v for v in os.listdir(os.path.join(top, gid)) if os.path.isfile(os.path.join(top, gid, v, "index.html"))] \
            if os.path.isdir(os.path.join(top, gid)) else []
        if vers:   # the newest version: numeric parts compared as numbers
            games.append(pack_entry(gid, max(vers, key=lambda v: [int(x) if x.isdigit() else 0 for x in v.split(".")])))
    return {"games": games}


def game_file(req, m):
    root = os.path.realpath(os.path.join(STATE["games"], unquote(m["id"]), unquote(m["ver"])))
    p = os.path.realpath(os.path.join(root, unquote(m["path"])))
    if not p.startswith(root + os.sep) or not os.path.isfile(p):
        raise ApiError(404, "没有这个文件")
    with open(p, "rb") as f:
        return f.read()


ROUTES = [(meth, re.compile(pat + r"\Z"), fn) for meth, pat, fn in [
    ("GET", r"/api/health", health),
    ("GET", r"/api/config", config),
    ("POST", r"/api/register", register),
    ("POST", r"/api/login", login),
    ("GET", r"/api/me", me),
    ("GET", r"/api/admin/settings", get_settings),
    ("POST", r"/api/admin/settings", set_settings),
    ("GET", r"/api/admin/invites", list_invites),
    ("POST", r"/api/admin/invites", create_invite),
    ("POST", r"/api/me/profile", update_profile),
    ("POST", r"/api/me/password", change_password),
    ("POST", r"/api/me/security", set_security),
    ("GET", r"/api/app/latest", app_latest),
    ("GET", r"/api/app/download", app_download),
    ("GET", r"/api/games/manifest", game_manifest),
    ("GET", r"/api/games/files/(?P<id>[^/]+)/(?P<ver>[^/]+)/(?P<path>.+)", game_file),
]]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, *args):
        pass

    def dispatch(self):
        status, out = 200, None
        try:
            path = self.path.split("?", 1)[0]
            n = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(n) if n > 0 else b""
            try:
                self.body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, "请求内容不是合法的 JSON")
            if not isinstance(self.body, dict):
                raise ApiError(400, "请求内容要是 JSON 对象")
            for meth, pat, fn in ROUTES:
                m = pat.match(path)
                if m and meth == self.command:
                    with LOCK:
                        out = fn(self, m)
                    break
            else:
                raise ApiError(404, "没有这个接口")
        except ApiError as e:
            status, out = e.status, {"reason": e.reason}
        except Exception as e:  # keep serving; report the bug to the client
            status, out = 500, {"reason": "服务器出错了：%s" % e}
        binary = isinstance(out, bytes)
        data = out if binary else json.dumps(out, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/vnd.android.package-archive" if binary
                         else "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)
        self.close_connection = True

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = dispatch


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's server.")
    ap.add_argument("--port", type=int, default=8789)
    ap.add_argument("--admin", metavar="USER:PASS", help="create an admin account at start")
    ap.add_argument("--closed", action="store_true", help="start with registration closed")
    ap.add_argument("--latest", metavar="CODE:NAME:FILE", help="the latest release and its APK file")
    ap.add_argument("--games", metavar="DIR", help="game packs: DIR/<id>/<version>/index.html")
    a = ap.parse_args()
    if a.games:
        STATE["games"] = os.path.abspath(a.games)
    STATE["registrationOpen"] = not a.closed
    if a.latest:
        code, _, rest = a.latest.partition(":")
        name, _, path = rest.partition(":")
        if not code.isdigit() or not name or not os.path.isfile(path):
            ap.error("--latest wants CODE:NAME:FILE with an existing file")
        STATE["latest"] = {"code": int(code), "name": name, "file": path, "notes": ""}
    if a.admin:
        name, sep, pw = a.admin.partition(":")
        if not name.strip() or not sep or not pw:
            ap.error("--admin wants USER:PASS")
        create_user(name.strip(), pw, role="admin")
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print("stand-in listening on http://127.0.0.1:%d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
