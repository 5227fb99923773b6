"""Stand-in for the model server the user configures in the app (Prefs model base / key / name),
an OpenAI-style chat API, which can't be had here. It answers GET /models and
POST /chat/completions (also under /v1), checks the Bearer key, and builds every reply from the
request it gets: the fish's name from the system prompt, the talk plugins the prompt carries,
the reply length asked for, and the last user message. Nothing is canned.

Usage:
    python3 stubs/model.py [--port 8790] [--key sk-test] [--models deepseek-v4-flash,deepseek-v4-pro]

Listens on 127.0.0.1 only. Errors answer {"error": {"message": "...", "type": "..."}}.

When the request offers tools (the workbench), the next step is read from the conversation: a
path in the user's words -> read_file / list_dir, a named .mjs with code -> install_plugin,
"删" + a .mjs -> remove_plugin, "记住" -> memory_write, "搜" -> web_search; after a tool result it
answers from that result. "stream": true answers as server-sent events (reasoning_content first when
tools are offered). GET /user/balance reports the account, which every answer's tokens use up
(¥1 / ¥4 per million prompt / completion tokens, the granted part first; --balance sets the start).
"""
import argparse
import json
import re
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CFG = {"key": "sk-test", "models": ["deepseek-v4-flash", "deepseek-v4-pro"]}
ACCOUNT = {"granted": 5.0, "topped_up": 10.0}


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


def tool_step(messages):
    """The workbench's next step from the conversation: (tool name, args) or (None, answer text)."""
    last = messages[-1] if messages else {}
    if last.get("role") == "tool":
        name = next((c["function"]["name"] for m in reversed(messages) for c in (m.get("tool_calls") or [])
                     if c.get("id") == last.get("tool_call_id")), "工具")
        return None, "用 %s 做完了，结果是：%s" % (name, (last.get("content") or "").strip()[:300])
    text = last.get("content") or ""
    plugin = re.search(r"([\w.-]+\.mjs)", text)
    if plugin and "export" in text:
        code = text[text.index("export"):].strip().strip("`").strip()
        return "install_plugin", {"name": plugin.group(1), "code": code}
    if plugin and "删" in text:
        return "remove_plugin", {"name": plugin.group(1)}
    path = re.search(r"(/[\w./-]+)", text)
    if path:
        return ("list_dir" if re.search(r"目录|列", text) else "read_file"), {"path": path.group(1).rstrip(".")}
    if "记住" in text:
        return "memory_write", {"text": text.split("记住", 1)[1].lstrip("：: ")}
    if "搜" in text:
        return "web_search", {"query": text.split("搜", 1)[1].lstrip("一下：: ")}
    return None, "没看出要用哪个工具：%s" % text


def charge(prompt, completion):
    cost = (prompt * 1.0 + completion * 4.0) / 1e6
    used = min(cost, ACCOUNT["granted"])
    ACCOUNT["granted"] -= used
    ACCOUNT["topped_up"] -= cost - used


def balance(req, body):
    check_key(req)
    g, t = ACCOUNT["granted"], ACCOUNT["topped_up"]
    return {"is_available": g + t > 0, "balance_infos": [{"currency": "CNY", "total_balance": "%.6f" % (g + t),
            "granted_balance": "%.6f" % g, "topped_up_balance": "%.6f" % t}]}


def workbench(model, msgs, stream):
    """An answer to a request that offers tools: a tool call or text, streamed or whole."""
    rest = [m for m in msgs if m.get("role") != "system"]
    name, arg = tool_step(rest)
    used = sum(len(m.get("content") or "") for m in msgs)
    message = {"role": "assistant", "content": arg if name is None else ""}
    think = "先用 %s：%s" % (name, json.dumps(arg, ensure_ascii=False)[:80]) if name else "工具结果到了，直接回答。"
    if name:
        message["tool_calls"] = [{"id": "call_%d" % int(time.time() * 1000), "type": "function",
                                  "function": {"name": name, "arguments": json.dumps(arg, ensure_ascii=False)}}]
    usage = {"prompt_tokens": used, "completion_tokens": len(message["content"]) + len(think),
             "total_tokens": used + len(message["content"]) + len(think)}
    charge(usage["prompt_tokens"], usage["completion_tokens"])
    if not stream:
        message["reasoning_content"] = think
        return {"id": "chatcmpl-%d" % int(time.time() * 1000), "object": "chat.completion", "created": int(time.time()),
                "model": model, "choices": [{"index": 0, "message": message, "finish_reason": "tool_calls" if name else "stop"}],
                "usage": usage}
    deltas = [{"reasoning_content": think}]
    text = message["content"]
    deltas += [{"content": text[i:i + 8]} for i in range(0, len(text), 8)]
    if name:
        deltas.append({"tool_calls": [dict(message["tool_calls"][0], index=0)]})
    return [{"choices": [{"index": 0, "delta": d}]} for d in deltas] + [{"choices": [], "usage": usage}]


def chat(req, body):
    check_key(req)
    model = body.get("model")
    if model not in CFG["models"]:
        raise ModelError(400, "Model Not Exist: %s" % model, "invalid_request_error")
    msgs = body.get("messages")
    if not isinstance(msgs, list) or not msgs:
        raise ModelError(400, "messages must be a non-empty list", "invalid_request_error")
    if body.get("tools"):
        return workbench(model, msgs, bool(body.get("stream")))
    system = "\n".join(m.get("content", "") for m in msgs if m.get("role") == "system")
    text = reply_text(system, [m for m in msgs if m.get("role") != "system"], bool(body.get("reasoning_effort")))
    used = sum(len(m.get("content", "")) for m in msgs)
    charge(used, len(text))
    if body.get("stream"):
        return [{"choices": [{"index": 0, "delta": {"content": text[i:i + 8]}}]} for i in range(0, len(text), 8)] \
            + [{"choices": [], "usage": {"prompt_tokens": used, "completion_tokens": len(text), "total_tokens": used + len(text)}}]
    return {"id": "chatcmpl-%d" % int(time.time() * 1000), "object": "chat.completion", "created": int(time.time()),
            "model": model, "choices": [{"index": 0, "message": {"role": "assistant", "content": text}, "finish_reason": "stop"}],
            "usage": {"prompt_tokens": used, "completion_tokens": len(text), "total_tokens": used + len(text)}}


ROUTES = {("GET", "/models"): list_models, ("POST", "/chat/completions"): chat, ("GET", "/user/balance"): balance}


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
        if isinstance(out, list):  # a stream: one server-sent event per chunk, a little apart
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream; charset=utf-8")
            self.send_header("Connection", "close")
            self.end_headers()
            for chunk in out:
                self.wfile.write(("data: %s\n\n" % json.dumps(chunk, ensure_ascii=False)).encode("utf-8"))
                self.wfile.flush()
                time.sleep(0.05)
            self.wfile.write(b"data: [DONE]\n\n")
            return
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
    ap.add_argument("--balance", default="5:10", metavar="GRANTED:TOPPED_UP", help="the account's start balance in yuan")
    a = ap.parse_args()
    ACCOUNT["granted"], ACCOUNT["topped_up"] = (float(x) for x in a.balance.split(":"))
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
