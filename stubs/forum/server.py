#!/usr/bin/env python3
"""Stand-in for the car-life forum's servers (placeholder hosts and Qiniu, none can be had). Python 3 stdlib only.
- Forum API http://ws.forum.example:10000/api/ and upload API http://api-server.example:10000/api/: a POST whose
  body is the function name followed by its JSON (postlist, postget, postedit, postdel, commentlist, commentadd,
  commentdel, uploadtoken, postadd); the reply is JSON with "ret" (0 = ok) and a Content-Length.
- Upload host http://upload.qiniu.com/ (port 80): a multipart POST of key, token and file stores the file under a
  key that uploadtoken handed out; http://media.forum.example/KEY serves it back (any ?processing suffix is ignored).
It keeps posts, comments, likes, views and files in memory, seeded from seed.json beside it; authors are the
users the uid names. Listens on 127.0.0.3 (FORUM_ADDR changes it): ports 10000 and 80.
"""
import email.parser, email.policy, hashlib, json, os, secrets, struct, sys, threading, time, urllib.parse, urllib.request, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

HERE = Path(__file__).resolve().parent
MEDIA = "http://media.forum.example/"
LOCK = threading.Lock()


def png(seed, w=320, h=240):
    """A solid PNG whose colour comes from seed (the seed posts' photos and avatars)."""
    rgb = hashlib.md5(seed.encode()).digest()[:3]
    raw = b"".join(b"\0" + rgb * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def media_info(data):
    """(width, height, duration in s or None) read from a PNG, JPEG or MP4 file's own headers."""
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        return struct.unpack(">II", data[16:24]) + (None,)
    if data[:2] == b"\xff\xd8":
        i = 2
        while i + 9 < len(data) and data[i] == 0xFF:
            marker, size = data[i + 1], struct.unpack(">H", data[i + 2:i + 4])[0]
            if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
                h, w = struct.unpack(">HH", data[i + 5:i + 9])
                return w, h, None
            i += 2 + size
        return 0, 0, None
    w = h = 0
    dur, i = None, data.find(b"mvhd")
    if i > 0:
        v = data[i + 4]
        scale, length = struct.unpack(">IQ" if v else ">II", data[i + 24:i + 36] if v else data[i + 16:i + 24])
        dur = length / scale if scale else None
    i = data.find(b"tkhd")
    while i > 0:
        tw, th = struct.unpack(">II", data[i + (92 if data[i + 4] else 80):][:8])
        if tw:
            w, h = tw >> 16, th >> 16
            break
        i = data.find(b"tkhd", i + 4)
    return w, h, dur


def cloud(what, **query):
    """A control of the cloud stand-in (stubs/cloud), which knows the accounts and pushes messages to the phones."""
    url = "http://%s:8000/stub/%s?%s" % (os.environ.get("CLOUD_ADDR", "127.0.0.2"), what, urllib.parse.urlencode(query))
    with urllib.request.urlopen(url, timeout=5) as r:
        return json.loads(r.read())


class State:
    def __init__(self, seed):
        now = int(time.time())
        self.users = {}       # uid -> {authorid, author, authorimg}
        self.files = {}       # key -> bytes
        self.tokens = {}      # upload token -> (uid, key)
        self.posts = {}       # postid -> post (with "forumid", "uid", "likers")
        self.comments = {}    # commentid -> comment
        self.next_id = 100
        for u in seed["users"]:
            self.user(u["uid"], u["author"])
        for p in seed["posts"]:
            atts = []
            for n, a in enumerate(p.pop("photos")):
                key = "seed/%s.png" % a
                self.files[key] = png(a)
                atts.append(dict(type=2, url=MEDIA + key, size=len(self.files[key]), width=320, height=240, duration=0))
            post = self.add_post(p.pop("uid"), p.pop("subject"), p.pop("location"), atts, now - p.pop("minutesAgo") * 60)
            post.update(p)
        for c in seed["comments"]:
            self.add_comment(c["uid"], c["postid"], c["msg"], now - c["minutesAgo"] * 60)

    def new_id(self):
        self.next_id += 1
        return self.next_id

    def user(self, uid, nickname=None):
        """The forum user of this uid: the cloud's account (its id is the authorid the app gets at its cloud login),
        or one of the seed's users."""
        u = self.users.get(uid)
        if u is None:
            c = cloud("state")["users"].get(uid) if nickname is None else None
            if c is None and nickname is None:
                raise KeyError("no cloud account " + uid)
            u = self.users[uid] = dict(authorid=c["id"] if c else 900000 + len(self.users) + 1,
                                       author=c["nickname"] if c else nickname, authorimg=c and c["img"])
        if not u["authorimg"]:
            key = "avatar/%d.png" % u["authorid"]
            self.files[key] = png(uid, 96, 96)
            u["authorimg"] = MEDIA + key
        return u

    def add_post(self, uid, subject, location, atts, t, thumburl=None):
        pid = self.new_id()
        self.posts[pid] = dict(self.user(uid), postid=pid, forumid=1, uid=uid, subject=subject, location=location,
                               time=t, views=0, up=0, comments=0, atts=atts, likers=[],
                               thumburl=thumburl or next((a["url"] for a in atts if a["type"] == 2), ""))
        return self.posts[pid]

    def add_comment(self, uid, postid, msg, t, at=0, atauthor=""):
        post = self.posts[postid]
        cid = self.new_id()
        self.comments[cid] = dict(self.user(uid), commentid=cid, forumid=post["forumid"], postid=postid, uid=uid,
                                  at=at, atauthor=atauthor, time=t, msg=msg)
        post["comments"] += 1
        return self.comments[cid]


def public(post):
    return {k: v for k, v in post.items() if k not in ("uid", "likers", "forumid")}


def api(st, func, q):
    """One API call: the reply object."""
    uid = q.get("uid") or ""
    if func == "postlist":
        cursor, newer = q.get("updatetm", 0), q.get("history", 0) == 0
        posts = sorted((p for p in st.posts.values() if p["forumid"] == q.get("forumid", 1)), key=lambda p: (-p["time"], -p["postid"]))
        posts = [p for p in posts if (newer and p["time"] > cursor) or (not newer and (cursor == 0 or p["time"] < cursor))]
        return dict(ret=0, list=[public(p) for p in posts[:q.get("count", 20)]])
    post = st.posts.get(q.get("postid"))
    if func == "postget":
        return dict(public(post), ret=0) if post else dict(ret=500)
    if func in ("uploadtoken", "postadd") and not uid:
        return dict(ret=401, err="login needed")
    if func == "uploadtoken":
        out = []
        for f in q["list"]:
            key = "u%d/%d_%d%s" % (st.user(uid)["authorid"], time.time(), f["idx"], os.path.splitext(f["file"])[1].lower())
            token = secrets.token_hex(8)
            st.tokens[token] = (uid, key)
            out.append(dict(token=token, key=key))
        return dict(ret=0, list=out)
    if func == "postadd":
        atts = []
        for a in q["atts"]:
            if a["key"] not in st.files:
                return dict(ret=404, err="not uploaded: " + a["key"])
            video = a["key"].endswith((".mp4", ".mov", ".3gp"))
            atts.append(dict(type=1 if video else 2, url=MEDIA + a["key"], size=a["size"], width=a["width"],
                             height=a["height"], duration=a.get("duration", 0)))
        if not atts:
            return dict(ret=400, err="no attachment")
        thumb = MEDIA + q["thumbkey"] if q.get("thumbkey") in st.files else None
        return dict(ret=0, postid=st.add_post(uid, q.get("subject", ""), q.get("location", ""), atts, int(time.time()), thumb)["postid"])
    if post is None:
        return dict(ret=500, err="no such post")
    if func == "postedit":
        if q.get("up"):
            if not uid or uid in post["likers"]:
                return dict(ret=409, err="liked already")
            post["likers"].append(uid)
            post["up"] += 1
        if q.get("views"):
            post["views"] += 1
        return dict(ret=0)
    if func == "postdel":
        if post["uid"] != uid:
            return dict(ret=403, err="not the author")
        del st.posts[post["postid"]]
        return dict(ret=0)
    if func == "commentlist":
        cursor = q.get("time", 0)
        cs = sorted((c for c in st.comments.values() if c["postid"] == post["postid"]), key=lambda c: (-c["time"], -c["commentid"]))
        cs = [c for c in cs if cursor == 0 or c["time"] < cursor]
        return dict(ret=0, list=cs[:q.get("count", 10)])
    if func == "commentadd":
        if not uid or not q.get("msg", "").strip():
            return dict(ret=400, err="login and text needed")
        c = st.add_comment(uid, post["postid"], q["msg"], int(time.time()), q.get("at", 0), q.get("atauthor", ""))
        cont = json.dumps(dict(c, subject=post["subject"], thumburl=post["thumburl"], atts=post["atts"]), ensure_ascii=False)
        for to in {post["uid"]} | {u for u, v in st.users.items() if v["authorid"] == c["at"]}:
            if to != uid:
                try:  # the post's author and the one answered hear of it through the cloud
                    cloud("forum", uid=to, cont=cont)
                except OSError as e:
                    print("no push to", to, e, flush=True)
        return dict(ret=0, commentid=c["commentid"])
    if func == "commentdel":
        c = st.comments.get(q.get("commentid"))
        if c is None or c["postid"] != post["postid"] or uid not in (c["uid"], post["uid"]):
            return dict(ret=403, err="not yours")
        del st.comments[c["commentid"]]
        post["comments"] -= 1
        return dict(ret=0)
    return dict(ret=404, err="unknown function " + func)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stdout.write("%s %s\n" % (self.server.server_port, fmt % args))
        sys.stdout.flush()

    def reply(self, code, body, ctype="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        data = STATE.files.get(self.path.split("?")[0].lstrip("/"))
        if data is None:
            return self.reply(404, b"{}")
        types = {".png": "image/png", ".jpg": "image/jpeg", ".jpeg": "image/jpeg", ".mp4": "video/mp4"}
        self.reply(200, data, types.get(os.path.splitext(self.path.split("?")[0])[1].lower(), "application/octet-stream"))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        with LOCK:
            if self.server.server_port != 80:
                i = body.index(b"{")
                func, q = body[:i].decode(), json.loads(body[i:])
                print("api", func, json.dumps(q, ensure_ascii=False)[:300], flush=True)
                try:
                    out = api(STATE, func, q)
                except (KeyError, OSError) as e:
                    out = dict(ret=401, err="no such user: %s" % e)
            else:
                out = self.upload(body)
        self.reply(400 if "error" in out else 200, json.dumps(out, ensure_ascii=False).encode())

    def upload(self, body):
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body)
        parts = {p.get_param("name", header="content-disposition"): p.get_payload(decode=True) for p in msg.iter_parts()}
        key, token, data = parts.get("key", b"").decode(), parts.get("token", b"").decode(), parts.get("file")
        if STATE.tokens.get(token, (None, None))[1] != key or data is None:
            return dict(ret=401, error="bad token")
        del STATE.tokens[token]
        STATE.files[key] = data
        w, h, dur = media_info(data)
        out = dict(key=key, size=len(data), width=w, height=h)
        if dur is not None:
            out["duration"] = dur
        return out


STATE = State(json.loads((HERE / "seed.json").read_text()))

if __name__ == "__main__":
    addr = os.environ.get("FORUM_ADDR", "127.0.0.3")
    servers = [ThreadingHTTPServer((addr, port), Handler) for port in (10000, 80)]
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("forum stand-in on %s:10000 and :80" % addr, flush=True)
    try:
        servers[0].serve_forever()
    except KeyboardInterrupt:
        pass
