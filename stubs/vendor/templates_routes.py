"""Stand-in for the vendor CDN that serves primer-cli's template index and template archives.

GET /obj/spatial-toolbox/(online|oversea)/primer-cli/primer-cli.json -> the version index.
GET /obj/spatial-toolbox/(online|oversea)/templates/<minor>/templates-<version>.zip -> the project
templates, zipped at request time from src/main/resources/templates (entries relative to that folder).
"""
import pathlib

from tools_routes import zip_tree

TEMPLATES = pathlib.Path(__file__).resolve().parent.parent.parent / "src" / "main" / "resources" / "templates"

INDEX = {
    "templates": [{"0.13": ["0.13.2", "0.13.1"]}, {"0.12": ["0.12.4"]}, {"0.11": ["0.11.6"]}],
    "agent_vault": [{"0.13": ["0.13.1", "0.13.0"]}],
}


def index(req, match):
    req.send_json(INDEX)


def templates_zip(req, match):
    minor, version = match.group(2), match.group(3)
    listed = [v for entry in INDEX["templates"] for v in entry.get(minor, [])]
    if version not in listed or not TEMPLATES.is_dir():
        return req.send_bytes(b"not found", "text/plain", 404)
    req.send_bytes(zip_tree(TEMPLATES), "application/zip")


ROUTES = [
    ("GET", r"/obj/spatial-toolbox/(online|oversea)/primer-cli/primer-cli\.json", index),
    ("GET", r"/obj/spatial-toolbox/(online|oversea)/templates/(\d+\.\d+)/templates-([\w.\-]+)\.zip", templates_zip),
]
