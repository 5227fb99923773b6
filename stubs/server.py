"""Stand-in for the app's server (which can't be had here): speaks the HTTP API as
data/Api.kt calls it, keeps real state in memory.

Usage:
    python3 stubs/server.py [--port 8789] [--admin USER:PASS] [--closed] [--announce TEXT]

    --port N          listen on 127.0.0.1:N (default 8789, the first one the app probes)
    --admin USER:PASS create an account with role "admin" at start
    --closed          start with registration closed (invite code needed); default open
    --latest CODE:NAME:FILE  the app's latest release: version code, name and the APK file served
    --announce TEXT   the announcement (GET /api/announcement); default none
    --games DIR       game packs, DIR/<id>/<version>/index.html (+ other files); default stubs/games
    --test-build CODE:NAME:FILE[:NOTES]  a test build (/api/app/test/list and /file/NAME); repeatable
    --no-kernel-plugins  the server has no kernel plugins (default: three, see KERNEL)

Every response is a JSON object with Connection: close (the app's raw-socket client
reads to end of stream). Errors answer {"reason": "..."}. To add an endpoint, write a
handler `def h(req, m): ... return {...}` and add one line to ROUTES (a handler returning bytes
answers them as a file).
"""
import argparse
import base64
import hashlib
import json
import mimetypes
import os
import re
import secrets
import string
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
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
STATE = {"registrationOpen": True, "nextUid": 10001, "nextId": 1, "latest": None,
         "games": os.path.join(os.path.dirname(os.path.abspath(__file__)), "games")}
FISHES = {}       # fish id -> fish dict (owner, card, reply settings, mood, memories, activities, chat)
POSTS = []        # community posts, oldest first: {id, author, title, body, images, files, createdAt, replies, likes}
PACKS = {}        # (game id, version) -> manifest entry, hashed when first listed
HALL = []         # hall messages, oldest first
UPLOADS = {}      # n -> (name, bytes)
LIKES = set()     # (from id, to id)
FRIENDS = set()   # frozenset({id, id})
FRIEND_REQS = []  # {from, to, createdAt}
REPORTS = []      # {from, about, reason, at}
DMS = {}          # frozenset({id, id}) -> messages, oldest first: {id, from, text, at}
GROUPS = {}       # group id -> {id, name, owner, members, msgs}
CLEARED = {}      # (user id, room key) -> last message id that user cleared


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
    u = need_user(req)
    return {"user": user_json(u), "fishes": [fish_json(f) for f in FISHES.values() if f["owner"] == u["id"]]}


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

# ── explore page, presence, weather, feedback ──
PRESENCE = {}     # user id -> last ping (ms)
FEEDBACK = []     # {id, userId, text, createdAt, read}
START_MS = now_ms()
ONLINE_MS = 120000  # a ping counts as online this long


def online_count():
    return sum(1 for t in PRESENCE.values() if now_ms() - t < ONLINE_MS)


def presence(req, m):
    PRESENCE[need_user(req)["id"]] = now_ms()
    return {"online": online_count()}


def explore(req, m):
    need_user(req)
    # Fish and posts live in the areas that keep them (FISHES / POSTS); counted when present.
    return {"fishCount": len(globals().get("FISHES", ())), "onlineCount": online_count(),
            "postCount": len(globals().get("POSTS", ())), "userCount": len(USERS),
            "tokenToday": STATE.get("tokenToday", 0), "tokenTotal": STATE.get("tokenTotal", 0),
            "server": {"uptimeSec": (now_ms() - START_MS) // 1000, "online": True}}


def announcement(req, m):
    need_user(req)
    return {"text": STATE.get("announcement", "")}


def city_table():
    # The app's own city table (assets/cities.json): weather id -> city name.
    if "cities" not in STATE:
        import os
        path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "cities.json")
        with open(path, encoding="utf-8") as f:
            STATE["cities"] = {c["w"]: c["n"] for cs in json.load(f).values() for c in cs}
    return STATE["cities"]


def weather(req, m):
    need_user(req)
    q = req.path.partition("?")[2]
    key = dict(p.partition("=")[::2] for p in q.split("&") if p).get("citykey", "")
    city = city_table().get(int(key)) if key.isdigit() else None
    if city is None:
        raise ApiError(404, "没有这个城市")
    # Stand-in for the weather service: a fixed reading per city.
    kinds = ["晴", "多云", "阴", "小雨"]
    return {"city": city, "temp": 8 + int(key) % 23, "type": kinds[int(key) // 100 % len(kinds)]}


def visible_feedback(u):
    # Feedback goes to the admin's messages; everyone else sees their own.
    return [f for f in FEEDBACK if u["role"] == "admin" or f["userId"] == u["id"]]


def submit_feedback(req, m):
    u = need_user(req)
    text = str(req.body.get("text") or "").strip()
    if not text:
        raise ApiError(400, "写点什么再提交呀")
    FEEDBACK.append({"id": len(FEEDBACK) + 1, "userId": u["id"], "text": text, "createdAt": now_ms(), "read": False})
    return {"ok": True}


def list_feedback(req, m):
    items = visible_feedback(need_user(req))
    return {"items": [{"": f["id"], "username": USERS[f["userId"]]["username"], "text": f["text"],
                       "createdAt": f["createdAt"], "read": f["read"]} for f in reversed(items)],
            "unread": sum(1 for f in items if not f["read"])}


def read_feedback(req, m):
    fid = req.body.get("") or 0   # 0: all of them
    for f in visible_feedback(need_user(req)):
        if not fid or f["id"] == fid:
            f["read"] = True
    return {"ok": True}
# ── fish / partner ──
MOOD_KEYS = ("", "calm", "sulk", "worry")     # "" is the key Api.readMood reads first
DAY_MS = 86400000


def next_id():
    STATE["nextId"] += 1
    return STATE["nextId"]


def fish_json(f):
    keys = ("name", "intro", "persona", "avatar", "mode", "awake", "uid", "replyLen", "replyThink", "replyPlugins")
    return {"": f["id"], **{k: f[k] for k in keys}, "ownerName": USERS[f["owner"]]["nickname"],
            "keySet": False, "keyKind": ""}


def memory_json(x):
    return {"": x["id"], "text": x["text"], "tags": x["tags"], "importance": x["importance"],
            "source": x["source"], "createdAt": x["createdAt"]}


def log_activity(f, text):
    # Api.partnerActivities reads both the id and the start time from "", so each entry's
    # start time is unique within the fish.
    at = max([now_ms()] + [a["at"] + 1 for a in f["activities"]])
    f["activities"].append({"at": at, "text": text})


def add_memory(f, text, source, at=None, tags=""):
    x = {"id": next_id(), "text": text, "tags": tags, "importance": 3, "source": source,
         "createdAt": int(at) if at else now_ms()}
    f["memories"].append(x)
    return x


def shift_mood(f, **delta):
    for k, d in delta.items():
        k = "" if k == "joy" else k
        f["mood"][k] = max(0, min(100, f["mood"][k] + d))
    day = time.strftime("%Y-%m-%d", time.localtime())
    f["days"][day] = dict(f["mood"])


def new_fish(u, body):
    name = str(body.get("name") or "").strip()
    if not name or len(name) > 12:
        raise ApiError(400, "名字要 1-12 个字")
    if sum(1 for f in FISHES.values() if f["owner"] == u["id"]) >= 5:
        raise ApiError(409, "一个账号最多 5 条鱼")
    uid = STATE["nextUid"]
    STATE["nextUid"] += 1
    f = {"id": "f_%d" % next_id(), "owner": u["id"], "uid": uid, "name": name,
         "intro": str(body.get("intro") or "").strip()[:300],
         "persona": str(body.get("persona") or body.get("customPersona") or "").strip()[:800],
         "avatar": "", "mode": "agent" if body.get("mode") == "agent" else "chat", "awake": True,
         "replyLen": "normal", "replyThink": False, "replyPlugins": True,
         "mood": {k: 50 for k in MOOD_KEYS}, "days": {}, "memories": [], "activities": [], "chat": [],
         "pending": False}
    FISHES[f["id"]] = f
    shift_mood(f, joy=10)
    add_memory(f, "和%s认识了" % u["nickname"], "system")
    log_activity(f, "来到了%s的鱼缸" % u["nickname"])
    return {"fish": fish_json(f)}


def my_fish(req, m):
    u = need_user(req)
    f = FISHES.get(m.group(1))
    if f is None or f["owner"] != u["id"]:
        raise ApiError(404, "没有这条鱼")
    return f


def create_fish(req, m):
    return new_fish(need_user(req), req.body)


def create_fish_out(req, m):
    # The fish-out server's create call carries the owner's token in the body.
    u = USERS.get(TOKENS.get(str(req.body.get("owner") or ""), ""))
    if u is None:
        raise ApiError(401, "请先登录")
    return new_fish(u, req.body)


def fish_card(req, m):
    f = my_fish(req, m)
    name = str(req.body.get("name") or "").strip()
    if not name or len(name) > 12:
        raise ApiError(400, "名字要 1-12 个字")
    changed = [k for k in ("name", "intro", "persona", "avatar") if str(req.body.get(k) or "").strip() != f[k]]
    for k in ("name", "intro", "persona", "avatar"):
        f[k] = str(req.body.get(k) or "").strip()
    if changed:
        log_activity(f, "换了新的%s" % "、".join({"name": "名字", "intro": "介绍", "persona": "设定", "avatar": "头像"}[k] for k in changed))
    return {"fish": fish_json(f)}


def fish_reply_settings(req, m):
    f = my_fish(req, m)
    if req.body.get("replyLen") not in ("short", "normal", "long"):
        raise ApiError(400, "replyLen 要是 short、normal 或 long")
    f["replyLen"] = req.body["replyLen"]
    f["replyThink"] = bool(req.body.get("replyThink"))
    f["replyPlugins"] = bool(req.body.get("replyPlugins"))
    return {"fish": fish_json(f)}


def fish_delete(req, m):
    f = my_fish(req, m)
    del FISHES[f["id"]]
    return {}


def chat_json(f):
    return {"messages": [{"": c["id"], "senderKind": c["kind"], "text": c["text"], "createdAt": c["at"]} for c in f["chat"]],
            "fish": fish_json(f), "pending": f["pending"]}


def fish_chat(req, m):
    return chat_json(my_fish(req, m))


def system_prompt(f):
    words = {"short": "一两句话", "normal": "几句话", "long": "多说一些"}[f["replyLen"]]
    parts = ["你是「%s」，主人养的一条鱼。" % f["name"]]
    if f["intro"]:
        parts.append("介绍：%s" % f["intro"])
    if f["persona"]:
        parts.append("设定：%s" % f["persona"])
    mems = sorted(f["memories"], key=lambda x: -x["createdAt"])[:5]
    if mems:
        parts.append("你记得：" + "；".join(x["text"] for x in mems))
    parts.append("回话长度：%s。" % words)
    return "\n".join(parts)


def fish_chat_send(req, m):
    f = my_fish(req, m)
    text = str(req.body.get("text") or "").strip()
    if not text:
        raise ApiError(400, "说点什么吧")
    f["chat"].append({"id": next_id(), "kind": "owner", "text": text, "at": now_ms()})
    f["pending"] = True
    add_memory(f, "主人说：%s" % text[:60], "chat")
    shift_mood(f, joy=6, worry=-4)
    log_activity(f, "听主人说了一句话")
    hist = [{"role": "user" if c["kind"] == "owner" else "assistant", "content": c["text"]} for c in f["chat"][-20:]]
    return {"material": {"system": system_prompt(f), "messages": hist,
                         "reply": {"len": f["replyLen"], "think": f["replyThink"], "plugins": f["replyPlugins"]}}}


def fish_chat_reply(req, m):
    f = my_fish(req, m)
    text = str(req.body.get("text") or "").strip()
    if not text:
        raise ApiError(400, "回复是空的")
    f["chat"].append({"id": next_id(), "kind": "fish", "text": text, "at": now_ms()})
    f["pending"] = False
    log_activity(f, "回了主人的话")
    return {}


def partner_state(req, m):
    f = my_fish(req, m)
    named = {"joy" if k == "" else k: v for k, v in f["mood"].items()}
    dominant = max(named, key=lambda k: named[k])
    labels = {"joy": "开心", "calm": "安心", "sulk": "委屈", "worry": "惦记"}
    mems = sorted(f["memories"], key=lambda x: -x["createdAt"])
    week = []
    for i in range(6, -1, -1):
        day = time.strftime("%Y-%m-%d", time.localtime(time.time() - i * 86400))
        week.append({"day": day, "mood": f["days"].get(day, {})})
    return {"fish": fish_json(f), "mood": f["mood"], "dominant": dominant, "moodLabel": labels[dominant],
            "moodText": "%s现在有点%s" % (f["name"], labels[dominant]), "memoryCount": len(mems),
            "memories": [memory_json(x) for x in mems[:3]], "": week}


def partner_memories(req, m):
    f = my_fish(req, m)
    q = parse_qs(urlsplit(req.path).query)
    page = max(1, int((q.get("page") or ["1"])[0] or 1))
    word = (q.get("q") or [""])[0]
    mems = sorted((x for x in f["memories"] if word in x["text"]), key=lambda x: -x["createdAt"])
    return {"total": len(mems), "items": [memory_json(x) for x in mems[(page - 1) * 20:page * 20]]}


def partner_memory_add(req, m):
    f = my_fish(req, m)
    text = str(req.body.get("text") or "").strip()
    if not text:
        raise ApiError(400, "记忆是空的")
    add_memory(f, text, "owner", req.body.get("createdAt"), str(req.body.get("tags") or ""))
    return {}


def partner_memory_delete(req, m):
    f = my_fish(req, m)
    mid = int(m.group(2))
    if not any(x["id"] == mid for x in f["memories"]):
        raise ApiError(404, "没有这条记忆")
    f["memories"] = [x for x in f["memories"] if x["id"] != mid]
    shift_mood(f, sulk=5)
    return {}


def partner_activities(req, m):
    f = my_fish(req, m)
    return {"items": [{"": a["at"], "text": a["text"]} for a in sorted(f["activities"], key=lambda a: -a["at"])]}


def partner_dismiss(req, m):
    f = my_fish(req, m)
    f["awake"] = False
    log_activity(f, "被主人请走，自己去玩了")
    return {}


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
        FRIEND_REQS.append({"id": next_id(), "from": me_["id"], "to": u["id"], "createdAt": now_ms()})
    return {"accepted": pair in FRIENDS}


def fish_user(f):
    # A fish answers in its owner's contacts as user "u_<fish id>".
    return {"id": "u_" + f["id"], "uid": f["uid"], "username": "fish_%s" % f["id"][2:], "nickname": f["name"],
            "avatar": f["avatar"], "signature": f["intro"], "address": ""}


def my_fish_users(me_):
    return [fish_user(f) for f in FISHES.values() if f["owner"] == me_["id"]]


def contact_json(me_, u):
    friend = frozenset((me_["id"], u["id"])) in FRIENDS or u["id"].startswith("u_f_")
    return {"": u["id"], **{k: u[k] for k in ("uid", "username", "nickname", "avatar")}, "friend": friend}


def contacts(req, m):
    me_ = need_user(req)
    friends = [USERS[i] for p in FRIENDS if me_["id"] in p for i in p if i != me_["id"]] + my_fish_users(me_)
    return {"friends": [contact_json(me_, u) for u in friends],
            "incoming": [{"": r["id"], "from": contact_json(me_, USERS[r["from"]]), "createdAt": r["createdAt"]}
                         for r in FRIEND_REQS if r["to"] == me_["id"]],
            "outgoing": [{"": contact_json(me_, USERS[r["to"]]), "createdAt": r["createdAt"]}
                         for r in FRIEND_REQS if r["from"] == me_["id"]]}


def search_users(req, m):
    me_ = need_user(req)
    q = parse_qs(urlsplit(req.path).query).get("q", [""])[0].strip().lower()
    hits = [u for u in USERS.values() if u["id"] != me_["id"] and q and
            (q in u["username"].lower() or q in u["nickname"].lower() or q == str(u["uid"]))]
    return {"users": [contact_json(me_, u) for u in hits]}


def respond_friend(req, m):
    me_ = need_user(req)
    r = next((r for r in FRIEND_REQS if r["id"] == int(m.group(1)) and r["to"] == me_["id"]), None)
    if r is None:
        raise ApiError(404, "没有这条申请")
    FRIEND_REQS.remove(r)
    if req.body.get("accept"):
        FRIENDS.add(frozenset((me_["id"], r["from"])))
    return {"accepted": bool(req.body.get("accept"))}


def dm_room(me_, m):
    """The messages of a direct chat (a fish of mine: its chat with me), and the peer."""
    pid = urllib.parse.unquote(m.group(1))
    f = FISHES.get(pid[2:]) if pid.startswith("u_f_") else None
    if f is not None and f["owner"] == me_["id"]:
        peer = fish_user(f)
        return [{"id": c["id"], "from": me_["id"] if c["kind"] == "owner" else peer["id"], "text": c["text"], "at": c["at"]}
                for c in f["chat"]], peer, f
    peer = USERS.get(pid)
    if peer is None or frozenset((me_["id"], pid)) not in FRIENDS:
        raise ApiError(403, "还不是好友")
    return DMS.setdefault(frozenset((me_["id"], pid)), []), peer, None


def sender_json(uid):
    u = USERS.get(uid) or next((fish_user(f) for f in FISHES.values() if "u_" + f["id"] == uid), {})
    return {"senderId": uid, "senderName": u.get("nickname", ""), "senderAvatar": u.get("avatar", "")}


def msgs_json(me_, key, msgs):
    mark = CLEARED.get((me_["id"], key), 0)
    return {"messages": [{"": x["id"], **sender_json(x["from"]), "text": x["text"], "createdAt": x["at"]}
                         for x in msgs if x["id"] > mark]}


def message_text(req):
    text = str(req.body.get("text") or "").strip()
    if not text:
        raise ApiError(400, "说点什么吧")
    return text


def dm_messages(req, m):
    me_ = need_user(req)
    msgs, peer, _ = dm_room(me_, m)
    return msgs_json(me_, peer["id"], msgs)


def dm_send(req, m):
    me_ = need_user(req)
    text = message_text(req)
    msgs, peer, f = dm_room(me_, m)
    if f is not None:
        f["chat"].append({"id": next_id(), "kind": "owner", "text": text, "at": now_ms()})
        f["pending"] = True
    else:
        msgs.append({"id": next_id(), "from": me_["id"], "text": text, "at": now_ms()})
    return {}


def dm_clear(req, m):
    me_ = need_user(req)
    msgs, peer, _ = dm_room(me_, m)
    CLEARED[(me_["id"], peer["id"])] = max([x["id"] for x in msgs] + [CLEARED.get((me_["id"], peer["id"]), 0)])
    return {}


def group_json(g):
    return {"": g["id"], "name": g["name"], "ownerId": g["owner"], "memberCount": len(g["members"])}


def my_group(req, m, member=True):
    me_ = need_user(req)
    g = GROUPS.get(urllib.parse.unquote(m.group(1)))
    if g is None:
        raise ApiError(404, "没有这个群")
    if member and me_["id"] not in g["members"]:
        raise ApiError(403, "你不在这个群里")
    return me_, g


def list_groups(req, m):
    me_ = need_user(req)
    return {"groups": [group_json(g) for g in GROUPS.values() if me_["id"] in g["members"]]}


def create_group(req, m):
    me_ = need_user(req)
    name = str(req.body.get("name") or "").strip()
    if not name:
        raise ApiError(400, "群要有个名字")
    g = {"id": "g%d" % next_id(), "name": name, "owner": me_["id"], "members": [me_["id"]], "msgs": []}
    GROUPS[g["id"]] = g
    return {"group": group_json(g)}


def join_group(req, m):
    me_, g = my_group(req, m, member=False)
    if me_["id"] not in g["members"]:
        g["members"].append(me_["id"])
    return {"group": group_json(g)}


def group_messages(req, m):
    me_, g = my_group(req, m)
    return msgs_json(me_, g["id"], g["msgs"])


def group_send(req, m):
    me_, g = my_group(req, m)
    g["msgs"].append({"id": next_id(), "from": me_["id"], "text": message_text(req), "at": now_ms()})
    return {}


def group_clear(req, m):
    me_, g = my_group(req, m)
    CLEARED[(me_["id"], g["id"])] = max([x["id"] for x in g["msgs"]] + [CLEARED.get((me_["id"], g["id"]), 0)])
    return {}


def chat_search(req, m):
    me_ = need_user(req)
    q = parse_qs(urlsplit(req.path).query).get("q", [""])[0].strip().lower()
    rooms = [("dm", USERS[i]["id"], USERS[i]["nickname"], DMS.get(p, [])) for p in FRIENDS if me_["id"] in p for i in p if i != me_["id"]]
    rooms += [("group", g["id"], g["name"], g["msgs"]) for g in GROUPS.values() if me_["id"] in g["members"]]
    hits = [{"": x["id"], "room": room, "peerId": pid, "peerName": name, "text": x["text"], "createdAt": x["at"]}
            for room, pid, name, msgs in rooms for x in msgs
            if q and q in x["text"].lower() and x["id"] > CLEARED.get((me_["id"], pid), 0)]
    return {"messages": sorted(hits, key=lambda h: -h["createdAt"])}


def fish_material(req, m):
    # A fish's material for a reply to its owner's direct chat: the chat so far (the owner's text is already in it).
    f = my_fish(req, m)
    hist = [{"role": "user" if c["kind"] == "owner" else "assistant", "content": c["text"]} for c in f["chat"][-20:]]
    return {"material": {"system": system_prompt(f), "messages": hist,
                         "reply": {"len": f["replyLen"], "think": f["replyThink"], "plugins": f["replyPlugins"]}}}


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
    STATE["nextPost"] = STATE.get("nextPost", 0) + 1  # ids aren't reused after a delete
    p = {"id": STATE["nextPost"], "author": u["id"], "title": title, "body": body, "images": urls("images"),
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


# ── admin console: users and mutes, posts, user records, test builds ──
TEST_BUILDS = []  # {code, name, file (path), notes, at}
VOICE = re.compile(r"/api/(hall|posts(/\d+/replies)?)\Z")  # posting here needs a user who isn't muted


def check_voice(req, path):
    # A muted user can't post in the hall or the community until mutedUntil passes.
    if req.command == "POST" and VOICE.match(path):
        u = need_user(req)
        if u["mutedUntil"] > now_ms():
            until = time.strftime("%m-%d %H:%M", time.localtime(u["mutedUntil"] / 1000))
            raise ApiError(403, "你被禁言了，%s 之后才能发言" % until)


def admin_users(req, m):
    need_admin(req)
    return {"users": [user_json(u) for u in reversed(list(USERS.values()))]}  # newest first


def admin_target(req, m):
    need_admin(req)
    u = USERS.get(unquote(m.group(1)))
    if u is None:
        raise ApiError(404, "没有这个用户")
    return u


def admin_mute(req, m):
    u, minutes = admin_target(req, m), req.body.get("minutes")
    if not isinstance(minutes, int) or isinstance(minutes, bool) or minutes <= 0:
        raise ApiError(400, "minutes 要是正整数")
    u["mutedUntil"] = now_ms() + minutes * 60000
    return {"user": user_json(u)}


def admin_unmute(req, m):
    u = admin_target(req, m)
    u["mutedUntil"] = 0
    return {"user": user_json(u)}


def post_json(p):
    a = USERS.get(p["author"], {})
    return {"": p["id"], "title": p["title"], "body": p["body"], "author": a.get("nickname") or a.get("username", ""),
            "images": p["images"], "files": p["files"], "createdAt": p["createdAt"]}


def admin_posts(req, m):
    need_admin(req)
    return {"posts": [post_json(p) for p in reversed(POSTS)]}


def admin_delete_post(req, m):
    need_admin(req)
    p = next((x for x in POSTS if x["id"] == int(m.group(1))), None)
    if p is None:
        raise ApiError(404, "没有这篇帖子")
    POSTS.remove(p)
    return {}


def admin_db(req, m):
    need_admin(req)
    def invite_of(u):
        return next((i["code"] for i in INVITES if i["usedBy"] == u["id"]), "")
    return {"users": [{"uid": u["uid"], "name": u["nickname"], "username": u["username"], "password": u["password"],
                       "email": u["email"], "phone": u["phone"], "invite": invite_of(u), "role": u["role"],
                       "createdAt": u["createdAt"]} for u in USERS.values()]}


def test_list(req, m):
    need_user(req)
    return {"builds": [{"code": b["code"], "name": b["name"], "file": os.path.basename(b["file"]),
                        "size": os.path.getsize(b["file"]), "notes": b["notes"], "": b["at"]} for b in TEST_BUILDS]}


def test_file(req, m):
    need_user(req)
    b = next((x for x in TEST_BUILDS if os.path.basename(x["file"]) == unquote(m.group(1))), None)
    if b is None:
        raise ApiError(404, "没有这个测试包")
    with open(b["file"], "rb") as f:
        return f.read()


# ── kernel plugins (server side, switched per fish) and the workbench brain runtime ──
KERNEL = [  # the server's kernel plugins; --no-kernel-plugins empties the list
    {"key": "mood", "label": "情绪", "desc": "按聊天起伏调鱼的心情", "version": "1.2", "by": "千灵", "slot": ["emotion"],
     "ui": [{"kind": "switch", "key": "swing", "label": "情绪起伏", "default": True},
            {"kind": "slider", "key": "level", "label": "敏感度", "min": 0, "max": 10, "default": 5},
            {"kind": "select", "key": "style", "label": "表达", "options": [["soft", "含蓄"], ["loud", "直白"]], "default": "soft"}]},
    {"key": "recall", "label": "记忆", "desc": "把聊过的事记下来，说话时翻出来", "version": "0.9", "by": "千灵", "slot": ["memory"],
     "ui": [{"kind": "group", "label": "回想"}, {"kind": "number", "key": "top", "label": "每次翻几条", "default": 3},
            {"kind": "text", "key": "prefix", "label": "开头的话", "default": "我记得"}]},
    {"key": "roleplay", "label": "角色卡", "desc": "按鱼的设定说话", "version": "1.0", "by": "社区", "slot": "role", "ui": []},
]


def kernel_json(p):
    defaults = {f["key"]: f.get("default") for f in p["ui"] if "key" in f}
    defaults["ui"] = p["ui"]
    return {"key": p["key"], "label": p["label"], "desc": p["desc"], "version": p["version"], "": p["by"],
            "slot": p["slot"], "defaults": defaults}


def kernel_plugins(req, m):
    need_user(req)
    return {"plugins": [kernel_json(p) for p in KERNEL]}


def fish_kernel(req, m):
    k = my_fish(req, m).get("kernel") or {"plugins": [], "config": {}}
    return {"plugins": k["plugins"], "config": k["config"]}


def fish_kernel_set(req, m):
    f = my_fish(req, m)
    known = {p["key"] for p in KERNEL}
    keys = [k for k in req.body.get("plugins") or [] if k in known]
    cfg = req.body.get("config") or {}
    if not isinstance(cfg, dict):
        raise ApiError(400, "config 要是对象")
    f["kernel"] = {"plugins": keys, "config": {k: v for k, v in cfg.items() if k in known and isinstance(v, dict)}}
    return {"ok": True}


BRAIN = os.path.join(os.path.dirname(os.path.abspath(__file__)), "brain.mjs")


def workbench_manifest(req, m):
    with open(BRAIN, "rb") as f:
        digest = hashlib.sha256(f.read()).hexdigest()
    return {"version": digest[:12], "main": "brain.mjs",
            "files": [{"path": "brain.mjs", "url": "/api/workbench/files/brain.mjs", "sha256": digest}]}


def workbench_file(req, m):
    with open(BRAIN, "rb") as f:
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
    ("POST", r"/api/presence", presence),
    ("GET", r"/api/explore", explore),
    ("GET", r"/api/announcement", announcement),
    ("GET", r"/api/weather", weather),
    ("POST", r"/api/feedback", submit_feedback),
    ("GET", r"/api/feedback", list_feedback),
    ("POST", r"/api/feedback/read", read_feedback),
    ("POST", r"/api/fish", create_fish),
    ("POST", r"/fishes", create_fish_out),
    ("POST", r"/api/fish/([^/]+)/card", fish_card),
    ("POST", r"/api/fish/([^/]+)/reply-settings", fish_reply_settings),
    ("DELETE", r"/api/fish/([^/]+)", fish_delete),
    ("GET", r"/api/fish/([^/]+)/chat", fish_chat),
    ("POST", r"/api/fish/([^/]+)/chat", fish_chat_send),
    ("POST", r"/api/fish/([^/]+)/reply", fish_chat_reply),
    ("GET", r"/api/partner/([^/]+)/state", partner_state),
    ("GET", r"/api/partner/([^/]+)/memories", partner_memories),
    ("POST", r"/api/partner/([^/]+)/memories", partner_memory_add),
    ("DELETE", r"/api/partner/([^/]+)/memories/(\d+)", partner_memory_delete),
    ("GET", r"/api/partner/([^/]+)/activities", partner_activities),
    ("POST", r"/api/partner/([^/]+)/dismiss", partner_dismiss),
    ("GET", r"/api/games/manifest", game_manifest),
    ("GET", r"/api/games/files/(?P<id>[^/]+)/(?P<ver>[^/]+)/(?P<path>.+)", game_file),
    ("GET", r"/api/hall", hall),
    ("POST", r"/api/hall", say_hall),
    ("POST", r"/api/upload", upload),
    ("GET", r"/uploads/(\d+)/[^/]*", get_upload),
    ("GET", r"/api/users/([^/]+)/card", user_card),
    ("POST", r"/api/users/([^/]+)/like", like_user),
    ("POST", r"/api/users/([^/]+)/report", report_user),
    ("POST", r"/api/contacts/request", request_friend),
    ("GET", r"/api/contacts", contacts),
    ("GET", r"/api/contacts/search", search_users),
    ("POST", r"/api/contacts/(\d+)/respond", respond_friend),
    ("GET", r"/api/dm/([^/]+)/messages", dm_messages),
    ("POST", r"/api/dm/([^/]+)/messages", dm_send),
    ("POST", r"/api/dm/([^/]+)/clear", dm_clear),
    ("GET", r"/api/groups", list_groups),
    ("POST", r"/api/groups", create_group),
    ("POST", r"/api/groups/([^/]+)/join", join_group),
    ("GET", r"/api/groups/([^/]+)/messages", group_messages),
    ("POST", r"/api/groups/([^/]+)/messages", group_send),
    ("POST", r"/api/groups/([^/]+)/clear", group_clear),
    ("GET", r"/api/chat/search", chat_search),
    ("POST", r"/api/fish/([^/]+)/material", fish_material),
    ("GET", r"/api/posts", list_posts),
    ("POST", r"/api/posts", create_post),
    ("GET", r"/api/posts/(\d+)", post_detail),
    ("POST", r"/api/posts/(\d+)/replies", reply_post),
    ("POST", r"/api/posts/(\d+)/like", like_post),
    ("GET", r"/api/search", search),
    ("GET", r"/api/admin/users", admin_users),
    ("POST", r"/api/admin/users/([^/]+)/mute", admin_mute),
    ("POST", r"/api/admin/users/([^/]+)/unmute", admin_unmute),
    ("GET", r"/api/admin/posts", admin_posts),
    ("POST", r"/api/admin/posts/(\d+)/delete", admin_delete_post),
    ("GET", r"/api/admin/db", admin_db),
    ("GET", r"/api/app/test/list", test_list),
    ("GET", r"/api/app/test/file/([^/]+)", test_file),
    ("GET", r"/api/kernel/plugins", kernel_plugins),
    ("GET", r"/api/kernel/fish/([^/]+)", fish_kernel),
    ("POST", r"/api/kernel/fish/([^/]+)", fish_kernel_set),
    ("GET", r"/api/workbench/manifest", workbench_manifest),
    ("GET", r"/api/workbench/files/brain\.mjs", workbench_file),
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
            with LOCK:
                check_voice(self, path)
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
        if isinstance(out, bytes):
            out = (out, "application/vnd.android.package-archive")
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
    ap.add_argument("--latest", metavar="CODE:NAME:FILE", help="the latest release and its APK file")
    ap.add_argument("--announce", default="", metavar="TEXT", help="the announcement the explore page shows")
    ap.add_argument("--games", metavar="DIR", help="game packs: DIR/<id>/<version>/index.html")
    ap.add_argument("--no-kernel-plugins", action="store_true", help="the server has no kernel plugins")
    ap.add_argument("--test-build", action="append", default=[], metavar="CODE:NAME:FILE[:NOTES]",
                    help="a test build the admin console lists (repeatable)")
    a = ap.parse_args()
    if a.no_kernel_plugins:
        KERNEL.clear()
    for t in a.test_build:
        code, _, rest = t.partition(":")
        name, _, rest = rest.partition(":")
        path, _, notes = rest.partition(":")
        if not code.isdigit() or not name or not os.path.isfile(path):
            ap.error("--test-build wants CODE:NAME:FILE[:NOTES] with an existing file")
        TEST_BUILDS.append({"code": int(code), "name": name, "file": path, "notes": notes,
                            "at": int(os.path.getmtime(path) * 1000)})
    if a.games:
        STATE["games"] = os.path.abspath(a.games)
    STATE["registrationOpen"] = not a.closed
    STATE["announcement"] = a.announce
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
