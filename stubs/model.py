"""Stand-in for the model server the user configures in the app (Prefs model base / key / name),
an OpenAI-style chat API, which can't be had here. It answers GET /models and
POST /chat/completions (also under /v1), checks the Bearer key, and builds every reply from the
request it gets: the fish's name from the system prompt, the talk plugins the prompt carries,
the reply length asked for, and the last user message. Nothing is canned.

Usage:
    python3 stubs/model.py [--port 8790] [--key sk-test] [--models deepseek-v4-flash,deepseek-v4-pro]

Listens on 127.0.0.1 only. Errors answer {"error": {"message": "...", "type": "..."}}.
"""
import argparse
import json
import re
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CFG = {"key": "sk-test", "models": ["deepseek-v4-flash", "deepseek-v4-pro"]}


class ModelError(Exception):
    def __init__(self, status, message, kind):
        super().__init__(message)
        self.status, self.message, self.kind = status, message, kind


def check_key(req):
    auth = req.headers.get("Authorization") or ""
    key = auth[7:].strip() if auth.startswith("Bearer ") else ""
    if key != CFG["key"]:
        raise ModelError(401, "Authentication Fails, Your api key: %s is invalid" % (key[:6] + "****" if key else "(none)"),
                         "authentication_error")


def list_models(req, body):
    check_key(req)
    return {"object": "list", "data": [{"id": m, "object": "model", "owned_by": "stand-in"} for m in CFG["models"]]}


def reply_text(system, messages, think):
    """The answer the stand-in gives: who speaks (from 「name」 in the system prompt), what it
    heard (the last user message), in which manner (the talk plugins listed in the prompt) and
    how long (the reply length line)."""
    name = (re.search(r"「([^」]+)」", system) or [None, "我"])[1]
    last = next((m.get("content", "") for m in reversed(messages) if m.get("role") == "user"), "")
    plugins = re.findall(r"^- ([^：\n]+)：", system.split("【说话方式插件】", 1)[1], re.M) if "【说话方式插件】" in system else []
    out = "%s听到你说「%s」" % (name, last) if last else "%s在呢" % name
    if plugins:
        out += "，按「%s」的方式回你" % "」「".join(p.strip() for p in plugins)
    if "回话长度：多说一些" in system:
        out += "。我还想多说几句：你刚才一共说了 %d 个字" % len(last)
    if think:
        out = "（想了想）" + out
    return out + "。"


def chat(req, body):
    check_key(req)
    model = body.get("model")
    if model not in CFG["models"]:
        raise ModelError(400, "Model Not Exist: %s" % model, "invalid_request_error")
    msgs = body.get("messages")
    if not isinstance(msgs, list) or not msgs:
        raise ModelError(400, "messages must be a non-empty list", "invalid_request_error")
    system = "\n".join(m.get("content", "") for m in msgs if m.get("role") == "system")
    text = reply_text(system, [m for m in msgs if m.get("role") != "system"], bool(body.get("reasoning_effort")))
    used = sum(len(m.get("content", "")) for m in msgs)
    return {"id": "chatcmpl-%d" % int(time.time() * 1000), "object": "chat.completion", "created": int(time.time()),
            "model": model, "choices": [{"index": 0, "message": {"role": "assistant", "content": text}, "finish_reason": "stop"}],
            "usage": {"prompt_tokens": used, "completion_tokens": len(text), "total_tokens": used + len(text)}}


ROUTES = {("GET", "/models"): list_models, ("POST", "/chat/completions"): chat}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, *args):
        pass

    def dispatch(self):
        status = 200
        try:
            path = self.path.split("?", 1)[0]
            path = path[3:] if path.startswith("/v1/") else path
            n = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(n) if n > 0 else b""
            try:
                body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
            except ValueError:
                raise ModelError(400, "request body is not valid JSON", "invalid_request_error")
            fn = ROUTES.get((self.command, path))
            if fn is None:
                raise ModelError(404, "no such endpoint: %s %s" % (self.command, path), "invalid_request_error")
            out = fn(self, body)
        except ModelError as e:
            status, out = e.status, {"error": {"message": e.message, "type": e.kind}}
        data = json.dumps(out, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = dispatch


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the OpenAI-style model server.")
    ap.add_argument("--port", type=int, default=8790)
    ap.add_argument("--key", default=CFG["key"], help="the one API key accepted")
    ap.add_argument("--models", default=",".join(CFG["models"]), help="comma-separated model names")
    a = ap.parse_args()
    CFG["key"], CFG["models"] = a.key, [m.strip() for m in a.models.split(",") if m.strip()]
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print("model stand-in listening on http://127.0.0.1:%d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
