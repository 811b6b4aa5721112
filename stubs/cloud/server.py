#!/usr/bin/env python3
"""Stand-in for the car cloud (not served): the websocket server that com.car.cloud.WebSocketUtil talks to
(ws://cloud-server.example:8000; requests are text frames "<func>:<cookie><json>", answers are JSON with f and
the cookie), with a plain stand-in for the dashcams behind it that keeps each device's state, and the cloud
account API (https://api.cloudservice.example/carcloud/useradd|userverify) and its feedback API
(http://ws.vendor.example:10000/api/, body "feedbackadd{json}"). Python 3 stdlib only, state in memory;
the dashcams are the backend stand-in's (stubs/backend/seed.json: serial = cpuId).

It listens on 127.0.0.2 (stubs/hosts points the cloud hosts there): port 8000 (websocket and the controls below),
443 (TLS with the backend stand-in's certificate, stubs/target/tls) and 10000 (feedback). A login must carry h = the hash of its
uid that the native nativeGetHash stand-in computes (stubs/native/mediatool.c); an account request signs with the hash of its userid.
The other side of the link, for the run's `cloud` action and the tests: GET http://cloud-server.example:8000/stub/
    text?sn=S&text=T        the device sends a text to its users
    online?sn=S&online=N    the device goes offline (0), online (1) or asleep (2); its users are told
    system?text=T[&uid=U]   a system message to one user or to all
    forum?uid=U&cont=JSON   a forum notice (the forum stand-in sends these)
    login?uid=U             the account logs in on another phone: its session gets the logout command
    drive?sn=S&day=D&route=A,O;A,O;...[&n=N]   the device drove on day D (yyyy-MM-dd) along the route from 08:00,
                            N fixes a leg, 5 s apart: kept in that day's track
    state                   the whole state as JSON
Tracks: a day's track is a run of 16-byte big-endian records (time s, latitude*1e6, longitude*1e6, ex packed as in
curgps), served at http://cloud-server.example:8000/track/SN/DAY. The driver-score partner API
(http://api.kaikaibao.com.cn/1.2/partner/links, header x-imei) and its score page, and the data-card shop page
(http://www.baidu.com/, the app's placeholder) are answered on port 80, computed from the device's tracks.
"""
import base64, hashlib, json, math, secrets, ssl, struct, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit
import monitor  # the devices' alarms, captures, live view and positions, beside this file

HERE = Path(__file__).resolve().parent
TLS = HERE.parent / "target" / "tls"
ADDR = "127.0.0.2"
KEEPALIVE_MS = 30000
LOCK = threading.Lock()

def now():
    return int(time.time())

def cloud_hash(s):
    """64-bit FNV-1a of the UTF-8 bytes, as 16 hex digits: what the nativeGetHash stand-in computes."""
    x = 1469598103934665603
    for b in s.encode("utf-8"):
        x = ((x ^ b) * 1099511628211) & 0xFFFFFFFFFFFFFFFF
    return f"{x:016x}"

class State:
    def __init__(self):
        seed = json.loads((HERE.parent / "backend" / "seed.json").read_text("utf-8"))["devices"]
        self.devices = {d["cpuId"]: dict(sn=d["cpuId"], nickname=d["deviceName"], module="M1", manufact="mibevel",
                                         fw="1.0.0", online=1 if d.get("online", True) else 0, flag=1, imei=imei,
                                         iccid="8986" + imei[-16:], texts=[], tracks={})
                        for imei, d in seed.items()}
        self.users = {}     # uid -> {id, nickname, img, bondtime, bonds: {sn: bondtime}}
        self.accounts = {}  # account API userid -> {nickname, password hash}
        self.sessions = {}  # uid -> Conn
        self.inbox = {}     # uid -> messages not yet acknowledged
        self.pickups = {}   # token -> sn
        self.orders = {}    # data-card shop: prepayid -> order (never paid: WeChat pay is a stand-in)
        self.msgidx = 0
        self.feedback = []  # what the users sent through the feedback API

    def users_of(self, sn):
        return [uid for uid, u in self.users.items() if sn in u["bonds"]]

    def message(self, uid, frm, msgtp, cont, out):
        """Queues a message for uid and pushes it when the user is online."""
        self.msgidx += 1
        m = dict(msgidx=self.msgidx, to=uid, msgtp=msgtp, cont=cont, sendtime=now(), download="", **{"from": frm})
        self.inbox.setdefault(uid, []).append(m)
        if uid in self.sessions:
            out.append((self.sessions[uid], {"f": "msglist", "list": [m]}))
        return m

    def bondlist(self, uid):
        u = self.users[uid]
        return {"f": "bondlist", "ret": 0, "list": [dict({k: v for k, v in self.devices[sn].items() if k not in ("texts", "tracks")},
                                                           status=0, bondtime=t) for sn, t in u["bonds"].items()]}

S = State()

class Conn:
    """One websocket: unmasked, unfragmented frames out; masked frames in."""
    def __init__(self, handler):
        self.h, self.lock, self.uid = handler, threading.Lock(), None

    def send(self, obj, opcode=0x1):
        data = obj if isinstance(obj, bytes) else json.dumps(obj, ensure_ascii=False).encode("utf-8")
        n = len(data)
        head = struct.pack(">BB", 0x80 | opcode, n) if n < 126 else (
            struct.pack(">BBH", 0x80 | opcode, 126, n) if n < 65536 else struct.pack(">BBQ", 0x80 | opcode, 127, n))
        with self.lock:
            try:
                self.h.wfile.write(head + data)
                self.h.wfile.flush()
            except OSError:
                pass

    def close(self):
        self.send(b"", 0x8)
        try:
            self.h.connection.shutdown(2)
        except OSError:
            pass

    def recv(self):
        """The next (opcode, payload) from the client, or None when it is gone."""
        r = self.h.rfile
        head = r.read(2)
        if len(head) < 2:
            return None
        op, n = head[0] & 0x0F, head[1] & 0x7F
        n = struct.unpack(">H", r.read(2))[0] if n == 126 else struct.unpack(">Q", r.read(8))[0] if n == 127 else n
        mask = r.read(4) if head[1] & 0x80 else b"\0\0\0\0"
        data = bytes(b ^ mask[i % 4] for i, b in enumerate(r.read(n)))
        return op, data

# ---- the websocket functions: each gets the connection, the request and a list of (conn, message) to push after the answer

def userlogin(c, b, out):
    uid = b.get("uid", "")
    if not uid or b.get("h") != cloud_hash(uid):
        return {"ret": 1, "err": "login refused"}
    u = S.users.get(uid)
    if u is None:
        if "nickname" not in b:  # a user the cloud doesn't know must say who they are
            return {"ret": 2, "err": "nickname and img needed"}
        u = S.users[uid] = dict(id=len(S.users) + 1, nickname="", img="", bondtime=0, bonds={})
    if "nickname" in b:
        u["nickname"], u["img"] = b["nickname"], b.get("img", "")
    old = S.sessions.get(uid)
    if old is not None and old is not c:
        out.append((old, {"f": "cmd", "cmd": "logout"}))
        out.append((old, None))
    S.sessions[uid], c.uid = c, uid
    pending = [m for m in S.inbox.get(uid, []) if m["msgidx"] > int(b.get("msgidx") or 0)]
    if pending:
        out.append((c, {"f": "msglist", "list": pending}))
    return dict(ret=0, id=u["id"], err="", k=KEEPALIVE_MS, gpsi=30, servtime=time.strftime("%Y-%m-%d %H:%M:%S"),
                lastgpstime=0, funcmask=0, p=100, retry=0, bondtime=u["bondtime"], msgidx=S.msgidx)

def bound(c, sn):
    return c.uid is not None and sn in S.users[c.uid]["bonds"]

def bondlist(c, b, out):
    return S.bondlist(c.uid) if c.uid else {"ret": 1, "err": "not logged in"}

def changed(uid, out):
    S.users[uid]["bondtime"] = int(time.time() * 1000)
    if uid in S.sessions:
        out.append((S.sessions[uid], S.bondlist(uid)))

def requestbond(c, b, out):
    sn = b.get("sn", "")
    if c.uid is None:
        return {"ret": 1, "err": "not logged in"}
    if sn not in S.devices:
        return {"ret": 5, "err": "no such device"}
    if bound(c, sn):
        return {"ret": 8, "err": "already bound"}
    if S.devices[sn]["online"] == 0:
        return {"ret": 7, "err": "device offline"}
    # the device stand-in accepts the request at once
    S.users[c.uid]["bonds"][sn] = int(time.time() * 1000)
    changed(c.uid, out)
    return {"ret": 0}

def removebond(c, b, out):
    if not bound(c, b.get("sn", "")):
        return {"ret": 5, "err": "not bound"}
    del S.users[c.uid]["bonds"][b["sn"]]
    changed(c.uid, out)
    return {"ret": 0}

def sendmsg(c, b, out):
    sn = b.get("sn", "")
    if not bound(c, sn):
        return {"ret": 5, "err": "not bound"}
    d = S.devices[sn]
    if d["online"] == 0 and not b.get("persist"):
        return {"ret": 7, "err": "device offline"}
    d["texts"].append(dict(uid=c.uid, msgtp=b.get("msgtp"), cont=b.get("cont"), time=now()))
    return {"ret": 0}

def msglist(c, b, out):
    acked = set(b.get("list", []))
    S.inbox[c.uid] = [m for m in S.inbox.get(c.uid, []) if m["msgidx"] not in acked]

def cmd(c, b, out):
    sn = b.get("sn", "")
    if not bound(c, sn):
        return {"ret": 5, "err": "not bound"}
    if b.get("cmd") == "subgps":
        return monitor.subgps(c, b, out)
    if b.get("cmd") == "pickup":
        token = secrets.token_hex(8)
        S.pickups[token] = sn
        return {"ret": 0, "token": token}
    return {"ret": 0}

def gpslist(c, b, out):
    """The days with tracks (day ""), a day's track file URL (spurl), or deletes a day's tracks or all (delete)."""
    sn, day = b.get("sn", ""), b.get("day", "")
    if not bound(c, sn):
        return {"ret": 5, "err": "not bound"}
    tracks = S.devices[sn]["tracks"]
    if b.get("delete"):
        if day and day not in tracks:
            return {"ret": 1, "err": "no track that day"}
        for d in ([day] if day else list(tracks)):
            del tracks[d]
        return {"ret": 0, "sn": sn, "day": day}
    if not day:
        return {"ret": 0, "sn": sn, "list": sorted(tracks)}
    if day not in tracks:
        return {"ret": 1, "err": "no track that day", "sn": sn, "day": day}
    return {"ret": 0, "sn": sn, "day": day, "url": f"http://cloud-server.example:8000/track/{sn}/{day}"}

FUNCS = dict(userlogin=userlogin, bondlist=bondlist, requestbond=requestbond, removebond=removebond,
             sendmsg=sendmsg, msglist=msglist, cmd=cmd, relay=monitor.relay, gpslist=gpslist)

# ---- the device stand-in's GPS: fixes as the cloud keeps them (records) and pushes them (curgps)

def distance(a, b):
    """Metres between two (lat, lon) (haversine)."""
    r = math.pi / 180
    h = math.sin((b[0] - a[0]) * r / 2) ** 2 + math.cos(a[0] * r) * math.cos(b[0] * r) * math.sin((b[1] - a[1]) * r / 2) ** 2
    return 6371000 * 2 * math.asin(math.sqrt(h))

def bearing(a, b):
    r = math.pi / 180
    y = math.sin((b[1] - a[1]) * r) * math.cos(b[0] * r)
    x = math.cos(a[0] * r) * math.sin(b[0] * r) - math.sin(a[0] * r) * math.cos(b[0] * r) * math.cos((b[1] - a[1]) * r)
    return int(math.degrees(math.atan2(y, x))) % 360

def fix(t, lat, lon, speed, angle, alt=0):
    """One fix: ex = coord type GPS (top bits 11), altitude bits 16-29, angle bits 7-15, speed (m/s) bits 0-6."""
    ex = (3 << 30) | ((alt & 0x3FFF) << 16) | ((angle & 0x1FF) << 7) | min(127, max(0, int(speed)))
    return dict(tm=t, lat=round(lat * 1e6), lon=round(lon * 1e6), ex=ex - (1 << 32))

def track_file(fixes):
    return b"".join(struct.pack(">iiii", f["tm"], f["lat"], f["lon"], f["ex"]) for f in fixes)

def drive(p):
    pts = [tuple(map(float, x.split(","))) for x in p["route"].split(";")]
    n, step = int(p.get("n", 20)), 5
    t = int(time.mktime(time.strptime(p["day"] + " 08:00", "%Y-%m-%d %H:%M")))
    day = S.devices[p["sn"]]["tracks"].setdefault(p["day"], [])
    for a, b in zip(pts, pts[1:]):
        speed, angle = distance(a, b) / (n * step), bearing(a, b)
        for i in range(n):
            k = i / n
            day.append(fix(t, a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, speed, angle))
            t += step
    day.append(fix(t, pts[-1][0], pts[-1][1], 0, 0))
    return {"ret": 0, "fixes": len(day)}

def on_text(c, text):
    if text == "k":
        return c.send({"f": "k"})
    func, _, rest = text.partition(":")
    i = rest.find("{")
    cookie, body = (rest, {}) if i < 0 else (rest[:i], json.loads(rest[i:]))
    out = []
    with LOCK:
        fn = FUNCS.get(func)
        if fn is not None and func != "userlogin" and c.uid is None:
            reply = {"ret": 1, "err": "not logged in"}
        else:
            reply = fn(c, body, out) if fn else {"ret": -1, "err": "unsupported"}
    print(f"{c.uid or '-'} {func} {json.dumps(body, ensure_ascii=False)} -> {reply}", flush=True)
    if reply is not None:
        c.send(dict(reply, f=func, cookie=cookie) if "f" not in reply else dict(reply, cookie=cookie))
    push(out)

def push(out):
    for conn, m in out:
        conn.close() if m is None else conn.send(m)

monitor.attach(S, LOCK, push)

# ---- the controls (the devices' and the other phones' side) and the account API

def control(what, p):
    out = []
    sn = p.get("sn", "")
    if what == "state":
        return {"devices": {sn: dict(d, tracks={k: len(v) for k, v in d["tracks"].items()}) for sn, d in S.devices.items()},
                "users": S.users, "online": list(S.sessions), "inbox": S.inbox, "feedback": S.feedback, "monitor": monitor.DEVS}, out
    if (r := monitor.control(what, p, out)) is not None:
        return r, out
    if what in ("text", "online", "drive") and sn not in S.devices:
        return {"ret": 5, "err": "no such device"}, out
    if what == "text":
        return {"ret": 0, "to": [S.message(uid, sn, "text", p.get("text", ""), out)["to"] for uid in S.users_of(sn)]}, out
    if what == "online":
        S.devices[sn]["online"] = int(p.get("online", "1"))
        for uid in S.users_of(sn):
            if uid in S.sessions:
                out.append((S.sessions[uid], {"f": "devicelogin", "sn": sn, "online": S.devices[sn]["online"]}))
        return {"ret": 0}, out
    if what == "drive":
        return drive(p), out
    if what == "system":
        uids = [p["uid"]] if p.get("uid") else list(S.users)
        return {"ret": 0, "to": [S.message(uid, "system", "system", p.get("text", ""), out)["to"] for uid in uids]}, out
    if what == "forum":  # the forum stand-in (stubs/forum) tells a user of a comment or a reply
        return {"ret": 0, "to": [S.message(p.get("uid", ""), "forum", "forum", p.get("cont", ""), out)["to"]]}, out
    if what == "login":
        old = S.sessions.pop(p.get("uid", ""), None)
        if old is not None:
            out += [(old, {"f": "cmd", "cmd": "logout"}), (old, None)]
        return {"ret": 0 if old else 1}, out
    return None, out

def account(what, p):
    userid, password = p.get("userid", ""), p.get("password", "")
    if p.get("sign") != cloud_hash(userid) or not userid or not password:
        return {"ret": 1, "err": "bad sign"}
    if what == "useradd":
        if userid in S.accounts:
            return {"ret": 3, "err": "user exists"}
        S.accounts[userid] = dict(nickname=p.get("nickname", ""), password=password)
        return {"ret": 0}
    a = S.accounts.get(userid)
    return {"ret": 0} if a and a["password"] == password else {"ret": 4, "err": "wrong user or password"}

def partner(p, headers):
    """The driver-score partner's link API: a score page for a device that has driven, else no data."""
    sn = headers.get("x-imei", "")
    if sn not in S.devices or not S.devices[sn]["tracks"]:
        return {"code": 404, "msg": "no driving data", "data": None}
    return {"code": 0, "data": {"url": "http://api.kaikaibao.com.cn/1.2/partner/score"}}

def score(p):
    """The driver's score from the device's tracks: 100 less 5 a minute over 120 km/h, less 2 a hard brake (< -4 m/s²)."""
    d = S.devices.get(p.get("terminalId", ""))
    if d is None or not d["tracks"]:
        return "<html><body><h1>No driving data</h1></body></html>"
    km, fast, brakes = 0, 0, 0
    for fixes in d["tracks"].values():
        for a, b in zip(fixes, fixes[1:]):
            dt = max(1, b["tm"] - a["tm"])
            km += distance((a["lat"] / 1e6, a["lon"] / 1e6), (b["lat"] / 1e6, b["lon"] / 1e6)) / 1000
            fast += dt if a["ex"] & 0x7F > 33 else 0
            brakes += 1 if ((b["ex"] & 0x7F) - (a["ex"] & 0x7F)) / dt < -4 else 0
    points = max(0, 100 - 5 * fast // 60 - 2 * brakes)
    return (f"<html><body><h1>Driving score {points}</h1><p>{len(d['tracks'])} days, {km:.1f} km, "
            f"{fast // 60} min over 120 km/h, {brakes} hard brakes</p></body></html>")

def shop(p):
    """The data-card shop's page: plans for the device, each with a WeChat pay order (a stand-in: nothing is paid)."""
    orders = []
    for name, fee in (("1 GB / 30 days", 1000), ("5 GB / 90 days", 4500)):
        o = dict(appid="YOUR_WECHAT_APP_ID", partnerid="1900000109", prepayid="wx" + secrets.token_hex(12),
                 noncestr=secrets.token_hex(8), timestamp=str(now()), package="Sign=WXPay")
        o["sign"] = hashlib.md5("&".join(f"{k}={o[k]}" for k in sorted(o)).encode()).hexdigest().upper()
        S.orders[o["prepayid"]] = dict(o, name=name, fee=fee, paid=False)
        orders.append((name, fee, o))
    rows = "".join(f"<li>{n} &yen;{fee / 100:.2f} <button onclick='CarAssist.pay(JSON.stringify({json.dumps(o)}))'>"
                   f"Buy</button></li>" for n, fee, o in orders)
    return ("<html><body><h1>Data card</h1><p id='dev'></p><ul>" + rows + "</ul><script>"
            "function onDeviceInfoChanged(i){document.getElementById('dev').innerText=i.device_serial+' '+i.user_nickname}"
            "function refresh(){location.reload()}onDeviceInfoChanged(JSON.parse(CarAssist.getCloudInfo()))</script>"
            "</body></html>")

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle(self):
        if isinstance(self.connection, ssl.SSLSocket):
            try:
                self.connection.do_handshake()
            except (ssl.SSLError, OSError) as e:
                return print(f"TLS handshake failed: {e}", flush=True)
        super().handle()

    def do_GET(self):
        url = urlsplit(self.path)
        p = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if self.headers.get("Upgrade", "").lower() == "websocket":
            return self.websocket()
        if url.path in monitor.MEDIA:  # an alarm's photo or video, once the device uploaded it
            return monitor.send(self, monitor.MEDIA[url.path])
        reply, out, host = None, [], self.headers.get("Host", "").split(":")[0]
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        with LOCK:
            parts = url.path.split("/")
            if url.path.startswith("/track/") and len(parts) == 4 and parts[3] in S.devices.get(parts[2], {}).get("tracks", {}):
                return self.answer(track_file(S.devices[parts[2]]["tracks"][parts[3]]), "application/octet-stream")
            if host == "api.kaikaibao.com.cn" and url.path == "/1.2/partner/score":
                return self.answer(score(p).encode("utf-8"), "text/html;charset=UTF-8")
            if host == "www.baidu.com":
                return self.answer(shop(p).encode("utf-8"), "text/html;charset=UTF-8")
            if host == "api.kaikaibao.com.cn" and url.path == "/1.2/partner/links":
                reply = partner(p, self.headers)
            elif url.path == "/api/" and body.startswith("feedbackadd{"):  # the feedback API (SuggestActivity)
                S.feedback.append(json.loads(body[len("feedbackadd"):]))
                reply = {"ret": 0}
            elif url.path.startswith("/stub/"):
                reply, out = control(url.path[6:], p)
            elif url.path in ("/carcloud/useradd", "/carcloud/userverify"):
                reply = account(url.path[10:], p)
        push(out)
        print(f"GET {self.headers.get('Host', '')}{url.path} {p} -> {reply}", flush=True)
        self.answer(json.dumps(reply if reply is not None else {"ret": 404}, ensure_ascii=False).encode("utf-8"),
                    "application/json;charset=UTF-8", 200 if reply is not None else 404)

    def answer(self, body, kind, code=200):
        if kind != "application/json;charset=UTF-8":
            print(f"GET {self.headers.get('Host', '')}{self.path} -> {kind} {len(body)} bytes", flush=True)
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_POST = do_GET

    def websocket(self):
        accept = base64.b64encode(hashlib.sha1((self.headers["Sec-WebSocket-Key"]
                                                + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest()).decode()
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        c = Conn(self)
        try:
            while (frame := c.recv()) is not None and frame[0] != 0x8:
                if frame[0] == 0x9:
                    c.send(frame[1], 0xA)
                elif frame[0] == 0x1:
                    on_text(c, frame[1].decode("utf-8"))
        except (OSError, ValueError) as e:
            print(f"websocket of {c.uid}: {e}", flush=True)
        finally:
            with LOCK:
                if c.uid and S.sessions.get(c.uid) is c:
                    del S.sessions[c.uid]
            self.close_connection = True

    def log_message(self, fmt_, *args):
        pass

def serve(port, tls=False):
    server = ThreadingHTTPServer((ADDR, port), Handler)
    server.daemon_threads = True
    if tls:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(TLS / "cert.pem", TLS / "key.pem")
        server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=server.serve_forever, daemon=True).start()

if __name__ == "__main__":
    serve(443, tls=True)
    serve(8000)
    serve(10000)
    serve(80)
    print(f"cloud stand-in on ws://{ADDR}:8000, https://{ADDR}:443 and http://{ADDR}:10000 and :80", flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        sys.exit(0)
