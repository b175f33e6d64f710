"""Stand-in for the vendor's settings service (ai_split_config) and AI icon split service.

Not the real services: the settings answer names this server's own split endpoints, and the
"AI" split is a plain one: the background is the border colour (the most common colour on the
image border) and the foreground is every pixel that differs from it, on transparency. Each
layer gets a signed distance field (exact Euclidean distance transform, alpha 0.5 on the edge).
Layers and SDFs are served as PNG files. The PNG reader/writer here is tiny: 8-bit RGB/RGBA,
non-interlaced images only.

Routes (loaded by server.py):
  GET  /service/settings/v3/              settings: {"data":{"settings":{"ai_split_config":"<JSON>"}}}
  POST /ai-split/v1/gen                   multipart app_id, device_id, signature, img_bytes -> task_id
  POST /ai-split/v1/info                  JSON app_id, device_id, signature, task_id -> progress/result
  GET  /ai-split/v1/files/<task>/<name>   the layer and SDF PNG files
signature = SHA-256 hex of app_id + device_id + salt.
"""
import hashlib
import json
import math
import re
import struct
import threading
import uuid
import zlib

AUTH = {"cn": {"app_id": 530001, "salt": "cn-stand-in-salt"},
        "global": {"app_id": 530002, "salt": "global-stand-in-salt"}}
TASKS = {}
LOCK = threading.Lock()


# ---- PNG (8-bit RGB/RGBA, non-interlaced) ----

def png_decode(data):
    """Returns (width, height, RGBA bytearray)."""
    if data[:8] != b"\x89PNG\r\n\x1a\n":
        raise ValueError("not a PNG file")
    pos, idat, width = 8, b"", None
    while pos < len(data):
        length, kind = struct.unpack(">I4s", data[pos:pos + 8])
        chunk = data[pos + 8:pos + 8 + length]
        pos += 12 + length
        if kind == b"IHDR":
            width, height, depth, ctype, _, _, interlace = struct.unpack(">IIBBBBB", chunk)
            if depth != 8 or ctype not in (2, 6) or interlace:
                raise ValueError("only 8-bit RGB/RGBA non-interlaced PNG is supported")
            bpp = 3 if ctype == 2 else 4
        elif kind == b"IDAT":
            idat += chunk
        elif kind == b"IEND":
            break
    if width is None:
        raise ValueError("PNG without IHDR")
    raw, stride = zlib.decompress(idat), width * bpp
    prev, rows, i = bytearray(stride), [], 0
    for _ in range(height):
        ftype, line = raw[i], bytearray(raw[i + 1:i + 1 + stride])
        i += 1 + stride
        for x in range(stride):
            a = line[x - bpp] if x >= bpp else 0
            b = prev[x]
            c = prev[x - bpp] if x >= bpp else 0
            if ftype == 1:
                line[x] = (line[x] + a) & 255
            elif ftype == 2:
                line[x] = (line[x] + b) & 255
            elif ftype == 3:
                line[x] = (line[x] + (a + b) // 2) & 255
            elif ftype == 4:
                p = a + b - c
                pa, pb, pc = abs(p - a), abs(p - b), abs(p - c)
                line[x] = (line[x] + (a if pa <= pb and pa <= pc else b if pb <= pc else c)) & 255
        rows.append(line)
        prev = line
    rgba = bytearray()
    for line in rows:
        if bpp == 4:
            rgba += line
        else:
            for x in range(0, stride, 3):
                rgba += line[x:x + 3] + b"\xff"
    return width, height, rgba


def png_encode(width, height, rgba):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    stride = width * 4
    raw = b"".join(b"\x00" + bytes(rgba[y * stride:(y + 1) * stride]) for y in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---- split and SDF ----

def edt(feature, w, h):
    """Squared distance of each pixel to the nearest feature pixel (exact; inf when none)."""
    inf = float("inf")
    col = [inf] * (w * h)
    for x in range(w):
        d = inf
        for y in range(h):
            d = 0 if feature[y * w + x] else d + 1
            col[y * w + x] = d
        d = inf
        for y in range(h - 1, -1, -1):
            d = 0 if feature[y * w + x] else d + 1
            if d < col[y * w + x]:
                col[y * w + x] = d
    out = [inf] * (w * h)
    for y in range(h):
        f = [col[y * w + x] ** 2 for x in range(w)]
        v, z = [], []
        for q in range(w):
            if f[q] == inf:
                continue
            while v:
                p = v[-1]
                s = ((f[q] + q * q) - (f[p] + p * p)) / (2.0 * (q - p))
                if s <= z[-1]:
                    v.pop()
                    z.pop()
                else:
                    break
            z.append(s if v else -inf)
            v.append(q)
        k = 0
        for x in range(w):
            if not v:
                break
            while k + 1 < len(v) and z[k + 1] < x:
                k += 1
            out[y * w + x] = (x - v[k]) ** 2 + f[v[k]]
    return out


def sdf(rgba, w, h):
    spread = max(1.0, max(w, h) * 50 / 1024)  # as the local method: 50 px on a 1024 px icon
    inside = [rgba[i * 4 + 3] >= 128 for i in range(w * h)]
    to_out = edt([not b for b in inside], w, h)
    to_in = edt(inside, w, h)
    result = bytearray(w * h * 4)
    for i in range(w * h):
        if inside[i]:
            val = 0.5 + 0.5 * min(1.0, max(0.0, (math.sqrt(to_out[i]) - 0.5) / spread))
        else:
            val = 0.5 - 0.5 * min(1.0, max(0.0, (math.sqrt(to_in[i]) - 0.5) / spread))
        g = round(val * 255)
        result[i * 4:i * 4 + 4] = bytes((g, g, g, g))
    return result


def split(task, w, h, rgba):
    try:
        split_layers(task, w, h, rgba)
    except Exception as e:  # noqa: BLE001 - reported to the poller
        task["error"] = str(e)


def split_layers(task, w, h, rgba):
    px = [bytes(rgba[i * 4:i * 4 + 4]) for i in range(w * h)]
    border = [px[x] for x in range(w)] + [px[(h - 1) * w + x] for x in range(w)]
    border += [px[y * w] for y in range(h)] + [px[y * w + w - 1] for y in range(h)]
    bg = max(set(border), key=border.count)
    background = bytearray(bg * (w * h))
    foreground = bytearray(w * h * 4)
    for i, p in enumerate(px):
        if max(abs(p[c] - bg[c]) for c in range(4)) > 16:
            foreground[i * 4:i * 4 + 4] = p
    task["progress"] = 30
    files = {"layer_fg.png": png_encode(w, h, foreground), "layer_bg.png": png_encode(w, h, background)}
    files["sdf_fg.png"] = png_encode(w, h, sdf(foreground, w, h))
    task["progress"] = 70
    files["sdf_bg.png"] = png_encode(w, h, sdf(background, w, h))
    with LOCK:
        task["files"], task["progress"] = files, 100


# ---- handlers ----

def signed(app_id, device_id, signature):
    for auth in AUTH.values():
        if str(auth["app_id"]) == str(app_id):
            expected = hashlib.sha256(("%s%s%s" % (app_id, device_id, auth["salt"])).encode()).hexdigest()
            return signature == expected
    return False


def settings(req, m):
    base = req.base_url()
    api = {"gen_url": base + "/ai-split/v1/gen", "info_url": base + "/ai-split/v1/info"}
    config = {"ai_split": {"region_config": {k: {"auth": a, "api": api} for k, a in AUTH.items()},
                           "timeout_ms": {"connect": 5000, "read": 30000, "poll_interval": 200}}}
    req.send_json({"data": {"settings": {"ai_split_config": json.dumps(config)}}})


def multipart(req):
    boundary = re.search(r"boundary=([^;]+)", req.headers.get("Content-Type", ""))
    if not boundary:
        return {}
    fields = {}
    for part in req.body().split(b"--" + boundary.group(1).strip('"').encode()):
        head, sep, value = part.partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]*)"', head)
        if sep and name:
            fields[name.group(1).decode()] = value[:-2] if value.endswith(b"\r\n") else value
    return fields


def gen(req, m):
    fields = multipart(req)
    ids = [fields.get(k, b"").decode("latin-1") for k in ("app_id", "device_id", "signature")]
    if not signed(*ids):
        return req.send_json({"code": 40001, "message": "signature check failed"})
    try:
        w, h, rgba = png_decode(fields.get("img_bytes", b""))
    except Exception as e:  # noqa: BLE001 - any unreadable image is the caller's error
        return req.send_json({"code": 40002, "message": "unreadable image: %s" % e})
    task_id = uuid.uuid4().hex
    task = {"progress": 0, "files": None, "error": None}
    with LOCK:
        TASKS[task_id] = task
    threading.Thread(target=split, args=(task, w, h, rgba), daemon=True).start()
    req.send_json({"code": 0, "data": {"task_id": task_id}})


def info(req, m):
    try:
        body = json.loads(req.body() or b"{}")
    except ValueError:
        return req.send_json({"code": 40000, "message": "body is not JSON"})
    if not signed(body.get("app_id"), body.get("device_id"), body.get("signature")):
        return req.send_json({"code": 40001, "message": "signature check failed"})
    task_id = str(body.get("task_id"))
    with LOCK:
        task = TASKS.get(task_id)
        if task is None:
            return req.send_json({"code": 40004, "message": "unknown task"})
        if task["error"]:
            return req.send_json({"code": 50000, "message": "split failed: " + task["error"]})
        if task["files"] is None:
            return req.send_json({"code": 10002, "data": {"progress": task["progress"]}})
    url = req.base_url() + "/ai-split/v1/files/" + task_id + "/"
    req.send_json({"code": 0, "data": {"layer": [{"url": url + "layer_fg.png"}, {"url": url + "layer_bg.png"}],
                                       "sdf": [{"url": url + "sdf_fg.png"}, {"url": url + "sdf_bg.png"}]}})


def files(req, m):
    task = TASKS.get(m.group(1))
    data = task and task["files"] and task["files"].get(m.group(2))
    if not data:
        return req.send_bytes(b"not found", "text/plain", 404)
    req.send_bytes(data, "image/png")


ROUTES = [
    ("GET", r"/service/settings/v3/?", settings),
    ("POST", r"/ai-split/v1/gen", gen),
    ("POST", r"/ai-split/v1/info", info),
    ("GET", r"/ai-split/v1/files/([0-9a-f]+)/([a-z_]+\.png)", files),
]
