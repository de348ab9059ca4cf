#!/usr/bin/env python3
"""Stand-in for the factory backend, which commands the devices and is not rebuilt here.

It answers the endpoints of ApiService and CookieStore's bootstrap page from what each request
carries, keeping its state in memory: test records, logins, device-panel sessions and bindings.
Heartbeats answer no pending commands. Usage: python3 backend.py [port] (default 18080).
"""
import json
import re
import secrets
import sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RECORD_FIELDS = ["sn", "sessionId", "item", "result", "actualValue", "referenceValue", "durationMs",
                 "detail", "aiDiagnosis", "severity", "confidence", "suggestion", "offline",
                 "networkType", "createdAt"]
records = []
users = {}        # bearer token -> username
sessions = {}     # session token -> session
bind_tokens = {}  # bind token -> session token


def now():
    return datetime.now(timezone.utc).isoformat()


def session_view(s):
    return {k: s[k] for k in ("id", "deviceSn", "deviceModel", "status", "bindStatus")}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None, headers=()):
        data = json.dumps(body if body is not None else {}, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def path_only(self):
        return re.sub("/+", "/", self.path.split("?")[0])

    def session(self):
        return sessions.get(self.headers.get("X-Session-Token", ""))

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            b = json.loads(self.rfile.read(n) or b"{}")
            return b if isinstance(b, dict) else {}
        except ValueError:
            return {}

    def do_GET(self):
        path = self.path_only()
        if path == "/hongling":
            data = b"<html><body>hongling</body></html>"
            self.send_response(200)
            self.send_header("Set-Cookie", "suda-csrf-token=%s; Path=/" % secrets.token_hex(16))
            self.send_header("Content-Type", "text/html")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
        elif path == "/api/device-panel/qr/poll":
            s = self.session()
            if s is None:
                return self.answer(401, {"error": "unknown session"})
            if s["bindStatus"] != "bound":
                return self.answer(200, {"bindStatus": s["bindStatus"]})
            self.answer(200, {"bindStatus": "bound", "deviceSn": s["deviceSn"],
                              "bindUserId": s["bindUserId"], "bindAt": s["bindAt"]})
        else:
            self.answer(404, {"error": "not found"})

    def do_POST(self):
        path, b = self.path_only(), self.body()
        if path == "/api/test-records":
            missing = [f for f in RECORD_FIELDS if b.get(f) is None]
            if missing:
                return self.answer(400, {"error": "missing " + ",".join(missing)})
            records.append(b)
            self.answer(201, {"id": len(records)})
        elif path == "/api/auth/login":
            if not b.get("username") or not b.get("password"):
                return self.answer(401, {"error": "bad credentials"})
            token = secrets.token_hex(16)
            users[token] = b["username"]
            self.answer(200, {"token": token, "user": {"username": b["username"]}, "expiresIn": 7200})
        elif path == "/api/device-panel/qr/register":
            if not b.get("deviceSn"):
                return self.answer(400, {"error": "deviceSn required"})
            token, bind = secrets.token_hex(16), secrets.token_hex(8)
            s = {"id": "s-%d" % (len(sessions) + 1), "deviceSn": b["deviceSn"],
                 "deviceModel": b.get("deviceModel"), "status": "online",
                 "bindStatus": "pending", "bindUserId": None, "bindAt": None}
            sessions[token], bind_tokens[bind] = s, token
            self.answer(200, {"sessionToken": token, "sessionId": s["id"], "deviceSn": s["deviceSn"],
                              "bindToken": bind, "qrPayload": "factory-bind:" + bind})
        elif path == "/api/device-panel/qr/scan":
            token = bind_tokens.get(b.get("bindToken", ""))
            if token is None:
                return self.answer(404, {"success": False})
            s = sessions[token]
            bearer = self.headers.get("Authorization", "").removeprefix("Bearer ")
            s.update(bindStatus="bound", bindAt=now(),
                     bindUserId=users.get(bearer) or b.get("operatorName"))
            self.answer(200, {"success": True, "sessionId": s["id"], "deviceSn": s["deviceSn"],
                              "boundAt": s["bindAt"]})
        elif path == "/api/device-panel/heartbeat":
            s = self.session()
            if s is None:
                return self.answer(401, {"error": "unknown session"})
            s["status"] = b.get("status", s["status"])
            self.answer(200, {"session": session_view(s), "pendingCommands": [], "serverTime": now()})
        else:
            self.answer(404, {"error": "not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    print("backend stand-in on http://127.0.0.1:%d/" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
