"""Stand-in for the app's server, which can't be had here: a generic in-memory JSON store.

python3 stubs/api.py [port] [seed]   (port 0 picks a free one; the port is printed first)
GET p: the list at p as {"items": [...]}, or the object at p; GET /storage/{path}: a file in stubs/storage.
POST p: appends the body with a new id to the list at p and returns it with "count", the list's size;
  when p ends in /{id}/{name} and id is an item, that item's {name} becomes the count.
PUT p: merges the body into the item p names (.../{id}) or into the object at p, and returns it.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

STORAGE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "storage")
store = {}


def find(path):
    """The value at path, else the item with that id in a list named like the segment before it."""
    if path in store:
        return store[path]
    head, _, key = path.rpartition("/")
    for name, value in store.items():
        if isinstance(value, list) and (name == head or name.endswith("/" + head)):
            for item in value:
                if str(item.get("id")) == key:
                    return item
    return None


class Api(BaseHTTPRequestHandler):
    def reply(self, code, value, kind="application/json; charset=utf-8"):
        data = value if isinstance(value, bytes) else json.dumps(value, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")

    def do_GET(self):
        path = self.path.strip("/")
        if path.startswith("storage/"):
            file = os.path.normpath(os.path.join(STORAGE, path[len("storage/"):]))
            if file.startswith(STORAGE + os.sep) and os.path.isfile(file):
                with open(file, "rb") as f:
                    return self.reply(200, f.read(), "application/octet-stream")
            return self.reply(404, {"error": "not found: " + path})
        value = find(path)
        self.reply(200, value if isinstance(value, dict) else {"items": value or []})

    def do_POST(self):
        global next_id
        path = self.path.strip("/")
        item = dict(self.body(), id=next_id)
        next_id += 1
        items = store.setdefault(path, [])
        items.append(item)
        head, _, name = path.rpartition("/")
        owner = find(head) if "/" in head else None
        if isinstance(owner, dict):
            owner[name] = len(items)
        self.reply(200, dict(item, count=len(items)))

    def do_PUT(self):
        value = find(self.path.strip("/"))
        if not isinstance(value, dict):
            return self.reply(404, {"error": "not found: " + self.path})
        value.update(self.body())
        self.reply(200, value)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    if len(sys.argv) > 2:
        with open(sys.argv[2], encoding="utf-8") as seed:
            store.update(json.load(seed))
    next_id = 1 + max([i.get("id", 0) for v in store.values() if isinstance(v, list) for i in v] + [0])
    server = HTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Api)
    print(server.server_port, flush=True)
    server.serve_forever()
