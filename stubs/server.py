"""Stand-in for the app's server (which can't be had here): speaks the HTTP API as
data/Api.kt calls it, keeps real state in memory.

Usage:
    python3 stubs/server.py [--port 8789] [--admin USER:PASS] [--closed]

    --port N          listen on 127.0.0.1:N (default 8789, the first one the app probes)
    --admin USER:PASS create an account with role "admin" at start
    --closed          start with registration closed (invite code needed); default open

Every response is a JSON object with Connection: close (the app's raw-socket client
reads to end of stream). Errors answer {"reason": "..."}. To add an endpoint, write a
handler `def h(req, m): ... return {...}` and add one line to ROUTES.
"""
import argparse
import base64
import json
import mimetypes
import re
import secrets
import string
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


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
STATE = {"registrationOpen": True, "nextUid": 10001}
UPLOADS = {}      # n -> (name, bytes)
POSTS = []        # community posts, oldest first: {id, author, title, body, images, files, createdAt, replies, likes}
FISHES = {}       # fish id -> fish dict (filled by the fish endpoints; search reads name/intro/owner)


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


def upload(req, m):
    need_user(req)
    name = str(req.body.get("name") or "file").replace("/", "_")
    try:
        data = base64.b64decode(str(req.body.get("data") or ""), validate=True)
    except ValueError:
        raise ApiError(400, "data 不是 base64")
    if len(data) > 8 * 1024 * 1024:
        raise ApiError(413, "文件太大了，8 MB 以内")
    n = len(UPLOADS) + 1
    UPLOADS[n] = (name, data)
    return {"url": "/uploads/%d/%s" % (n, urllib.parse.quote(name))}


def get_upload(req, m):
    f = UPLOADS.get(int(m.group(1)))
    if f is None:
        raise ApiError(404, "没有这个文件")
    return f[1], mimetypes.guess_type(f[0])[0] or "application/octet-stream"


# ── community ──
def display_name(uid):
    u = USERS.get(uid, {})
    return u.get("nickname") or u.get("username", "")


def find_post(m):
    p = next((p for p in POSTS if p["id"] == int(m.group(1))), None)
    if p is None:
        raise ApiError(404, "帖子不在了")
    return p


def list_posts(req, m):
    need_user(req)
    return {"posts": [{"": p["id"], "title": p["title"], "body": p["body"], "author": display_name(p["author"])}
                      for p in reversed(POSTS)]}


def create_post(req, m):
    u = need_user(req)
    title, body = str(req.body.get("title") or "").strip(), str(req.body.get("body") or "").strip()
    if not title and not body:
        raise ApiError(400, "写点什么再发")
    urls = lambda k: [str(x) for x in (req.body.get(k) or []) if str(x).strip()]
    p = {"id": len(POSTS) + 1, "author": u["id"], "title": title, "body": body, "images": urls("images"),
         "files": urls("files"), "createdAt": now_ms(), "replies": [], "likes": set()}
    POSTS.append(p)
    return {"": p["id"]}


def post_detail(req, m):
    need_user(req)
    p = find_post(m)
    return {"post": {"": p["id"], "title": p["title"], "body": p["body"], "authorName": display_name(p["author"]),
                     "createdAt": p["createdAt"], "images": p["images"], "files": p["files"]},
            "replies": [{"": r["id"], "authorName": display_name(r["author"]), "body": r["body"]} for r in p["replies"]]}


def reply_post(req, m):
    u, p = need_user(req), find_post(m)
    body = str(req.body.get("body") or "").strip()
    if not body:
        raise ApiError(400, "回复不能为空")
    p["replies"].append({"id": sum(len(x["replies"]) for x in POSTS) + 1, "author": u["id"], "body": body})
    return {}


def like_post(req, m):
    u, p = need_user(req), find_post(m)
    p["likes"].symmetric_difference_update({u["id"]})
    return {"liked": u["id"] in p["likes"]}


def search(req, m):
    need_user(req)
    words = urllib.parse.parse_qs(urllib.parse.urlsplit(req.path).query).get("q", [""])[0].lower().split()
    hit = lambda *texts: bool(words) and all(any(w in t.lower() for t in texts) for w in words)
    return {"fish": [{"": f["id"], "name": f["name"], "intro": f["intro"], "ownerName": display_name(f["owner"])}
                     for f in FISHES.values() if hit(f["name"], f["intro"])],
            "posts": [{"": p["id"], "title": p["title"], "body": p["body"], "authorName": display_name(p["author"]),
                       "images": p["images"], "files": p["files"]}
                      for p in reversed(POSTS) if hit(p["title"], p["body"])]}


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
    ("POST", r"/api/upload", upload),
    ("GET", r"/uploads/(\d+)/[^/]*", get_upload),
    ("GET", r"/api/posts", list_posts),
    ("POST", r"/api/posts", create_post),
    ("GET", r"/api/posts/(\d+)", post_detail),
    ("POST", r"/api/posts/(\d+)/replies", reply_post),
    ("POST", r"/api/posts/(\d+)/like", like_post),
    ("GET", r"/api/search", search),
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
        data, ctype = out if isinstance(out, tuple) else (
            json.dumps(out, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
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
    a = ap.parse_args()
    STATE["registrationOpen"] = not a.closed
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
