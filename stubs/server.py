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
HALL = []         # hall messages, oldest first
UPLOADS = {}      # n -> (name, bytes)
LIKES = set()     # (from id, to id)
FRIENDS = set()   # frozenset({id, id})
FRIEND_REQS = []  # {from, to, createdAt}
REPORTS = []      # {from, about, reason, at}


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


def hall(req, m):
    me_ = need_user(req)
    out = []
    for h in reversed(HALL):  # newest first
        a = USERS.get(h["author"], {})
        out.append({"": h["id"], "author_type": "user", "author_name": a.get("nickname") or a.get("username", ""),
                    "author_avatar": a.get("avatar", ""), "author_id": h["author"], "text": h["text"],
                    "created_at": h["at"], "mine": h["author"] == me_["id"]})
    return {"messages": out}


def say_hall(req, m):
    u = need_user(req)
    text = str(req.body.get("text") or "").strip()
    if not text:
        raise ApiError(400, "说点什么再发")
    h = {"id": len(HALL) + 1, "author": u["id"], "text": text, "at": now_ms()}
    HALL.append(h)
    return {"": h["id"]}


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


def target_user(m):
    u = USERS.get(urllib.parse.unquote(m.group(1)))
    if u is None:
        raise ApiError(404, "没有这个用户")
    return u


def like_count(u):
    return sum(1 for _, to in LIKES if to == u["id"])


def user_card(req, m):
    me_, u = need_user(req), target_user(m)
    return {"user": {"": u["id"], **{k: u[k] for k in ("uid", "username", "nickname", "avatar", "signature", "address")},
                     "friend": frozenset((me_["id"], u["id"])) in FRIENDS,
                     "liked": (me_["id"], u["id"]) in LIKES, "likeCount": like_count(u)}}


def like_user(req, m):
    me_, u = need_user(req), target_user(m)
    LIKES.symmetric_difference_update({(me_["id"], u["id"])})
    return {"liked": (me_["id"], u["id"]) in LIKES, "likeCount": like_count(u)}


def report_user(req, m):
    me_, u = need_user(req), target_user(m)
    reason = str(req.body.get("reason") or "").strip()
    if not reason:
        raise ApiError(400, "写个举报理由")
    REPORTS.append({"from": me_["id"], "about": u["id"], "reason": reason, "at": now_ms()})
    return {}


def request_friend(req, m):
    me_ = need_user(req)
    u = find_user(str(req.body.get("username") or "").strip())
    if u is None:
        raise ApiError(404, "没有这个用户")
    if u["id"] == me_["id"]:
        raise ApiError(400, "不能加自己")
    pair = frozenset((me_["id"], u["id"]))
    back = next((r for r in FRIEND_REQS if r["from"] == u["id"] and r["to"] == me_["id"]), None)
    if back is not None:  # they asked first: now friends
        FRIEND_REQS.remove(back)
        FRIENDS.add(pair)
    elif pair not in FRIENDS and not any(r["from"] == me_["id"] and r["to"] == u["id"] for r in FRIEND_REQS):
        FRIEND_REQS.append({"from": me_["id"], "to": u["id"], "createdAt": now_ms()})
    return {"accepted": pair in FRIENDS}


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
    ("GET", r"/api/hall", hall),
    ("POST", r"/api/hall", say_hall),
    ("POST", r"/api/upload", upload),
    ("GET", r"/uploads/(\d+)/[^/]*", get_upload),
    ("GET", r"/api/users/([^/]+)/card", user_card),
    ("POST", r"/api/users/([^/]+)/like", like_user),
    ("POST", r"/api/users/([^/]+)/report", report_user),
    ("POST", r"/api/contacts/request", request_friend),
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
