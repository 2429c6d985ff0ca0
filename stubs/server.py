#!/usr/bin/env python3
"""Stand-in for the music service and the update platform that the TV player talks to.

Not the real services: one small HTTP server over the users and tracks in catalog.json and the
APK files under apk/<app_key>/ (named <version_code>-<version_name>.apk). Start it with
    python3 stubs/server.py --host 127.0.0.1 --port 8790
Music service: POST /api/login, GET /api/me, POST /api/logout, GET /api/search?q=, GET /api/random,
GET /api/stream?type=&id= (a generated WAV tone), GET /covers/<id>.png (a generated image).
Update platform: GET /index.php/api/update/check?app_key=&version_code= and GET /apk/<app_key>/<file>,
which honours Range (206, or 416 past the end).
"""
import argparse
import hashlib
import json
import math
import os
import random
import secrets
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
    CATALOG = json.load(f)
SESSIONS = {}  # session token -> user


def wav_tone(seconds, freq):
    rate = 8000
    frames = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate)))
                      for i in range(rate * seconds))
    return (b"RIFF" + struct.pack("<I", 36 + len(frames)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
            + b"data" + struct.pack("<I", len(frames)) + frames)


def png_square(seed):
    rgb = hashlib.sha256(seed.encode()).digest()[:3]
    row = b"\x00" + rgb * 64
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * 64)) + chunk(b"IEND", b""))


def newest_apk(app_key):
    """(version_code, version_name, path) of the highest version served for app_key, or None."""
    folder = os.path.join(HERE, "apk", app_key)
    if "/" in app_key or ".." in app_key or not os.path.isdir(folder):
        return None
    best = None
    for name in os.listdir(folder):
        code, _, rest = name.partition("-")
        if name.endswith(".apk") and code.isdigit():
            entry = (int(code), rest[:-len(".apk")], os.path.join(folder, name))
            best = max(best, entry) if best else entry
    return best


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type="application/json; charset=utf-8", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for key, value in headers:
            self.send_header(key, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def session_user(self):
        for part in self.headers.get("Cookie", "").split(";"):
            key, _, value = part.strip().partition("=")
            if key == "session" and value in SESSIONS:
                return value, SESSIONS[value]
        return None, None

    def do_POST(self):
        path = urlparse(self.path).path
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if path == "/api/login":
            try:
                form = json.loads(raw or b"{}")
            except ValueError:
                return self.send(400, {"msg": "请求格式不正确"})
            user = next((u for u in CATALOG["users"] if u["username"] == form.get("username")
                         and u["password"] == form.get("password")), None)
            if user is None:
                return self.send(401, {"msg": "账号或密码错误"})
            token = secrets.token_hex(16)
            SESSIONS[token] = user
            return self.send(200, {"user": {"id": user["id"], "username": user["username"]}},
                             headers=[("Set-Cookie", f"session={token}; Path=/; HttpOnly")])
        if path == "/api/logout":
            token, _ = self.session_user()
            SESSIONS.pop(token, None)
            return self.send(200, {"msg": "已退出"}, headers=[("Set-Cookie", "session=; Path=/; Max-Age=0")])
        self.send(404, {"msg": "没有这个接口"})

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        if path == "/api/me":
            _, user = self.session_user()
            if user is None:
                return self.send(401, {"msg": "登录已失效，请重新登录"})
            return self.send(200, {"user": {"id": user["id"], "username": user["username"]}})
        if path == "/api/search":
            words = query.get("q", "").strip().lower()
            if not words:
                return self.send(400, {"msg": "请输入搜索内容"})
            hits = [t for t in CATALOG["tracks"]
                    if any(words in t.get(k, "").lower() for k in ("title", "artist", "album"))]
            return self.send(200, {"tracks": hits})
        if path == "/api/random":
            tracks = CATALOG["tracks"]
            return self.send(200, {"tracks": random.sample(tracks, min(len(tracks), 20))})
        if path == "/api/stream":
            track = next((t for t in CATALOG["tracks"]
                          if t["type"] == query.get("type") and t["id"] == query.get("id")), None)
            if track is None:
                return self.send(404, {"msg": "没有这首歌"})
            freq = 220 + int(track["id"]) % 12 * 40
            return self.send(200, wav_tone(int(track.get("duration") or 4), freq), "audio/wav")
        if path.startswith("/covers/") and path.endswith(".png"):
            return self.send(200, png_square(path), "image/png")
        if path == "/index.php/api/update/check":
            return self.check(query)
        if path.startswith("/apk/"):
            return self.download(path)
        self.send(404, {"msg": "没有这个接口"})

    do_HEAD = do_GET

    def check(self, query):
        app_key = query.get("app_key", "")
        code = query.get("version_code", "")
        if not code.isdigit():
            return self.send(200, {"code": 400, "msg": "version_code 缺失或不合法", "data": None})
        newest = newest_apk(app_key)
        if newest is None:
            return self.send(200, {"code": 404, "msg": f"未知的 app_key：{app_key}", "data": None})
        version_code, version_name, path = newest
        info = CATALOG.get("updates", {}).get(app_key, {})
        with open(path, "rb") as f:
            body = f.read()
        has_update = version_code > int(code)
        self.send(200, {"code": 0, "msg": "success", "data": {
            "has_update": has_update,
            "version_code": version_code,
            "version_name": version_name,
            "changelog": info.get("changelog", ""),
            "download_url": f"/apk/{app_key}/{os.path.basename(path)}",
            "sha256": hashlib.sha256(body).hexdigest(),
            "file_size": len(body),
            "force_update": bool(info.get("force_update", False)),
        }})

    def download(self, path):
        _, _, app_key, name = (path.split("/") + ["", ""])[:4]
        folder = os.path.join(HERE, "apk", app_key)
        if newest_apk(app_key) is None or name not in os.listdir(folder):
            return self.send(404, {"msg": "文件不存在"})
        with open(os.path.join(folder, name), "rb") as f:
            body = f.read()
        apk = "application/vnd.android.package-archive"
        spec = self.headers.get("Range", "")
        if not spec.startswith("bytes="):
            return self.send(200, body, apk, [("Accept-Ranges", "bytes")])
        first, _, last = spec[len("bytes="):].partition("-")
        start = int(first) if first.isdigit() else 0
        end = min(int(last), len(body) - 1) if last.isdigit() else len(body) - 1
        if start >= len(body) or start > end:
            return self.send(416, b"", apk, [("Content-Range", f"bytes */{len(body)}")])
        self.send(206, body[start:end + 1], apk, [("Content-Range", f"bytes {start}-{end}/{len(body)}")])


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8790)
    args = parser.parse_args()
    print(f"stub serving on http://{args.host}:{args.port}", flush=True)
    ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()
