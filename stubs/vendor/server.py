#!/usr/bin/env python3
"""Stand-in for the vendor's download, settings and AI split servers (not the real services).

Start: python3 stubs/vendor/server.py --port 18080   (listens on 127.0.0.1 only)
Point primer-cli at it with PRIMER_CLI_BASE_URL=http://127.0.0.1:18080.

Routes live in the *_routes.py modules beside this file; each exports ROUTES, a list of
(method, path regex, handler(req, match)). A handler calls req.send_bytes(...) or req.send_json(...).
Every GET answer honours a single HTTP Range (206 + Content-Range), as real CDNs do.
"""
import argparse
import importlib
import json
import os
import pathlib
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = pathlib.Path(__file__).resolve().parent
ROOT = HERE.parent.parent  # repository root
sys.path.insert(0, str(HERE))

ROUTES = []
for name in sorted(p.stem for p in HERE.glob("*_routes.py")):
    ROUTES.extend(importlib.import_module(name).ROUTES)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def base_url(self):
        return "http://%s:%d" % self.server.server_address[:2]

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def send_json(self, obj, status=200):
        self.send_bytes(json.dumps(obj).encode(), "application/json", status)

    def send_bytes(self, data, content_type="application/octet-stream", status=200):
        rng = self.headers.get("Range")
        m = re.fullmatch(r"bytes=(\d+)-(\d*)", rng or "")
        if m and status == 200 and data:
            start = int(m.group(1))
            end = min(int(m.group(2)) if m.group(2) else len(data) - 1, len(data) - 1)
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % len(data))
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))
            data = data[start:end + 1]
        else:
            self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def dispatch(self):
        path = self.path.split("?", 1)[0]
        for method, pattern, handler in ROUTES:
            if method == self.command or (self.command == "HEAD" and method == "GET"):
                m = re.fullmatch(pattern, path)
                if m:
                    return handler(self, m)
        self.send_bytes(b"not found", "text/plain", 404)

    do_GET = do_POST = do_HEAD = dispatch

    def log_message(self, fmt, *args):
        if os.environ.get("VENDOR_STUB_LOG"):
            sys.stderr.write("vendor-stub: " + fmt % args + "\n")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18080)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("vendor stand-in listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
