"""Stand-in routes for the vendor's tools downloads (not the real service).

- GET /obj/spatial-toolbox/(online|oversea)/primer-cli/tools.xml: the tools configuration that
  `tools list` / `tools install` read: emulator and editor archives for Linux x86_64 and
  aarch64, each with the real SHA-1 of the archive (computed at request time) and a URL back to
  this server.
- GET /obj/spatial-toolbox/(online|oversea)/tools/<tool>/<version>/<tool>-<version>-linux-<arch>.zip:
  the archive, zipped at request time from stubs/tools/<tool> under one top-level folder (the
  emulator archive keeps only the system image of that CPU's ABI). Entries keep their Unix mode
  and a fixed date, so every build of an archive (and every Range part of it) has the same bytes.
- GET /obj/spatial-toolbox/(online|oversea)/agent-vault/<minor>/agent-vault-<version>.zip:
  the agent-vault package, zipped from stubs/tools/agent-vault (layout.json at its top).
  Its versions are listed in primer-cli.json, which stubs/vendor/templates_routes.py serves.
"""
import hashlib
import io
import pathlib
import zipfile
from xml.sax.saxutils import quoteattr

TOOLS = pathlib.Path(__file__).resolve().parent.parent / "tools"
PREFIX = r"/obj/spatial-toolbox/(online|oversea)"
VERSIONS = {"emulator": ["0.13.1", "0.12.4"], "editor": ["0.13.1"]}
ABI = {"x86_64": "x86_64", "aarch64": "arm64-v8a"}


def zip_tree(root, top="", keep=lambda rel: True):
    """Zips the files under root (sorted, fixed date, Unix modes kept), each under top/."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        for path in sorted(root.rglob("*")):
            rel = path.relative_to(root).as_posix()
            if not keep(rel):
                continue
            name = (top + "/" if top else "") + rel + ("/" if path.is_dir() else "")
            info = zipfile.ZipInfo(name, date_time=(2026, 1, 1, 0, 0, 0))
            info.create_system = 3  # Unix, so that the mode below is read
            info.external_attr = (path.stat().st_mode & 0xFFFF) << 16
            if path.is_dir():
                info.external_attr |= 0x10
                z.writestr(info, b"")
            else:
                info.compress_type = zipfile.ZIP_DEFLATED
                z.writestr(info, path.read_bytes())
    return buf.getvalue()


def tool_archive(tool, arch):
    if tool == "emulator":
        wanted = "system-images/" + ABI[arch]
        return zip_tree(TOOLS / tool, tool, lambda rel: not rel.startswith("system-images/")
                        or rel == wanted or rel.startswith(wanted + "/"))
    return zip_tree(TOOLS / tool, tool)


def tools_xml(req, m):
    channel = m.group(1)
    lines = ['<?xml version="1.0" encoding="UTF-8"?>', "<tools>"]
    for tool, versions in VERSIONS.items():
        lines.append('    <tool name="%s">' % tool)
        for version in versions:
            for arch in ABI:
                url = "%s/obj/spatial-toolbox/%s/tools/%s/%s/%s-%s-linux-%s.zip" % (
                    req.base_url(), channel, tool, version, tool, version, arch)
                sha1 = hashlib.sha1(tool_archive(tool, arch)).hexdigest()
                lines.append('        <artifact version="%s" os="linux" arch="%s" checksum="%s" url=%s/>'
                             % (version, arch, sha1, quoteattr(url)))
        lines.append("    </tool>")
    lines.append("</tools>")
    req.send_bytes(("\n".join(lines) + "\n").encode(), "application/xml")


def archive(req, m):
    tool, version, name_tool, name_version, arch = m.group(2, 3, 4, 5, 6)
    if tool not in VERSIONS or version not in VERSIONS[tool] or (tool, version) != (name_tool, name_version):
        return req.send_bytes(b"not found", "text/plain", 404)
    req.send_bytes(tool_archive(tool, arch), "application/zip")


def agent_vault(req, m):
    minor, version = m.group(2, 3)
    if not version.startswith(minor + "."):
        return req.send_bytes(b"not found", "text/plain", 404)
    req.send_bytes(zip_tree(TOOLS / "agent-vault"), "application/zip")


ROUTES = [
    ("GET", PREFIX + r"/primer-cli/tools\.xml", tools_xml),
    ("GET", PREFIX + r"/tools/(emulator|editor)/([0-9.]+)/(emulator|editor)-([0-9.]+)-linux-(x86_64|aarch64)\.zip", archive),
    ("GET", PREFIX + r"/agent-vault/([0-9.]+)/agent-vault-([0-9.]+)\.zip", agent_vault),
]
