"""Stand-in for an OpenAI-style model server (which can't be had here).

Usage:
    python3 stubs/model.py [--port 8790] [--key KEY] [--models a,b]

GET <any prefix>/models with "Authorization: Bearer KEY" lists the models; a wrong or missing
key answers 401. Listens on 127.0.0.1 only.
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CONF = {"key": "sk-test", "models": ["stand-in-chat"]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, *args):
        pass

    def do_GET(self):
        if not self.path.split("?", 1)[0].endswith("/models"):
            status, out = 404, {"error": {"message": "not found"}}
        elif self.headers.get("Authorization") != "Bearer " + CONF["key"]:
            status, out = 401, {"error": {"message": "invalid api key"}}
        else:
            status, out = 200, {"object": "list", "data": [{"id": m, "object": "model"} for m in CONF["models"]]}
        data = json.dumps(out).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for an OpenAI-style model server.")
    ap.add_argument("--port", type=int, default=8790)
    ap.add_argument("--key", default=CONF["key"])
    ap.add_argument("--models", default=",".join(CONF["models"]))
    a = ap.parse_args()
    CONF["key"], CONF["models"] = a.key, [m for m in a.models.split(",") if m]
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
