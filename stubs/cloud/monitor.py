"""The cloud stand-in's device side for the monitor pages (server.py calls it; part of the cloud stand-in):
- alarms: each device keeps its alarms (newest last) and sends each one as an "alarm" message to its users, the
  content as the app reads it {time, alarmType, text, lat, lng (x1e6), coordtype, imgurl|videourl[rear|inside]};
- the media of an alarm (photos: JPEG frames of stubs/dashcam/frames; videos: ten of them, a motion JPEG stream),
  served at http://cloud-server.example:8000/media/... once the device uploaded them;
- relays to a device: "tp" (photo) and "vr" (video) answered with the device's steps (tping|vring, upl, capd with
  prog), then the result and its alarm; "preview" streams "GVID"+JPEG frames as binary relay answers until
  action 0 or the session ends; "livekeep" is acknowledged;
- "subgps": a subscriber gets "curgps" pushes of the device's position, which the run moves (`cloud gps`).
"""
import json, threading, time
from pathlib import Path

FRAMES = Path(__file__).resolve().parent.parent / "dashcam" / "frames"
HOST = "http://cloud-server.example:8000"
CAMS = {"F": "", "B": "rear", "I": "inside"}  # camera letter -> suffix of the content key
MEDIA = {}  # "/media/<sn>/<id><cam>.<ext>" -> bytes, once uploaded
DEVS = {}   # sn -> the device's alarms, position (GPS x1e6), GPS subscribers, live stream number
S = LOCK = PUSH = None


def attach(state, lock, push):
    global S, LOCK, PUSH
    S, LOCK, PUSH = state, lock, push


def frame(cam, i):
    return (FRAMES / f"{'B' if cam == 'B' else 'F'}{i % 10}.jpg").read_bytes()


def device(sn):
    return DEVS.setdefault(sn, dict(alarms=[], lat=31240600, lng=121487300, gpssubs=[], live=0))  # by the Bund


def alarm(sn, kind, out, text="", cams="FB", media="photo", late=0, ago=0):
    """The device raises an alarm of type kind: stored, its media uploaded (late seconds after), sent to its users."""
    d = device(sn)
    aid = sum(len(x["alarms"]) for x in DEVS.values()) + 1
    cont = dict(time=int(time.time()) - ago, alarmType=kind, lat=d["lat"], lng=d["lng"], coordtype=3)
    if text:
        cont["text"] = text
    files = {}
    for cam in cams if media in ("photo", "video") else "":
        path = f"/media/{sn}/{aid}{cam}.{'jpg' if media == 'photo' else 'ts'}"
        files[path] = b"".join(frame(cam, aid + i) for i in range(1 if media == "photo" else 10))
        cont[("imgurl" if media == "photo" else "videourl") + CAMS[cam]] = HOST + path
    upload = lambda: MEDIA.update(files)
    upload() if not float(late) else threading.Timer(float(late), upload).start()
    d["alarms"].append(dict(id=aid, **cont))
    for uid in S.users_of(sn):
        S.message(uid, sn, "alarm", json.dumps(cont), out)
    return aid


def send(h, body):
    h.send_response(200)
    h.send_header("Content-Type", "application/octet-stream")
    h.send_header("Content-Length", str(len(body)))
    h.end_headers()
    h.wfile.write(body)


def control(what, p, out):
    """The run's `cloud alarm|gps ...`: the device raises alarms or moves. None for another WHAT."""
    sn = p.get("sn", "")
    if what not in ("alarm", "gps"):
        return None
    if sn not in S.devices:
        return {"ret": 5, "err": "no such device"}
    if what == "alarm":
        kind = int(p.get("type", "11"))  # a collision (11) or a video capture (5) comes with videos, a photo capture (4) with photos
        media = p.get("media", "photo" if kind == 4 else "video" if kind in (5, 11) else "none")
        n = int(p.get("n", "1"))  # n alarms a minute apart, the last one now
        ids = [alarm(sn, kind, out, p.get("text", ""), p.get("cams", "FB"), media, p.get("late", "0"), 60 * (n - 1 - i))
               for i in range(n)]
        return {"ret": 0, "alarms": ids, "to": S.users_of(sn)}
    d = device(sn)
    d["lat"], d["lng"] = int(float(p.get("lat", d["lat"] / 1e6)) * 1e6), int(float(p.get("lng", d["lng"] / 1e6)) * 1e6)
    for uid in d["gpssubs"]:
        if uid in S.sessions:
            out.append((S.sessions[uid], curgps(sn)))
    return {"ret": 0, "to": d["gpssubs"]}


def curgps(sn):
    d = device(sn)
    return {"f": "curgps", "sn": sn, "tm": int(time.time()), "lat": d["lat"], "lon": d["lng"], "ex": (3 << 30) | 40}


def subgps(c, b, out):
    d = device(b.get("sn", ""))
    if c.uid in d["gpssubs"]:
        d["gpssubs"].remove(c.uid)
    if int(b.get("on", 0)):
        d["gpssubs"].append(c.uid)
        out.append((c, curgps(b["sn"])))
    return {"ret": 0}


def relay(c, b, out):
    """The phone asks a device (peer) for something: the server's answer now, the device's on a thread."""
    sn, rid, cmd = b.get("peer", ""), b.get("relayid"), b.get("cmd")
    if sn not in S.users[c.uid]["bonds"]:
        return {"ret": 5, "err": "not bound"}
    d, dev = device(sn), S.devices[sn]
    if dev["online"] == 0 or (dev["online"] == 2 and not b.get("wakeup")):
        return {"ret": 7, "err": "device offline"}
    if dev["online"] == 2:  # woken up
        dev["online"] = 1
        out += [(S.sessions[u], {"f": "devicelogin", "sn": sn, "online": 1}) for u in S.users_of(sn) if u in S.sessions]
    if cmd in ("tp", "vr"):
        threading.Thread(target=capture, args=(c, sn, rid, cmd, int(b.get("length", 5))), daemon=True).start()
    elif cmd == "preview":
        d["live"] += 1  # a new stream ends the one before
        if int(b.get("action", 0)):
            threading.Thread(target=stream, args=(c, sn, rid, d["live"]), daemon=True).start()
    elif cmd != "livekeep":
        return {"ret": -1, "err": "unsupported"}
    return {"ret": 0}


def answer(c, rid, **kw):
    c.send(dict(kw, f="relay", relayid=rid))


def capture(c, sn, rid, cmd, length):
    """The device takes the photo (or records length seconds), uploads it and reports each step."""
    steps = ["tping"] * 3 if cmd == "tp" else ["vring"] * max(1, length)
    for i, step in enumerate(steps):
        answer(c, rid, cmd=step, prog=100 * (i + 1) // len(steps), cont=1)
        time.sleep(0.3)
    for step in ("upl", "capd"):
        for prog in (50, 100):
            answer(c, rid, cmd=step, prog=prog, cont=1)
            time.sleep(0.2)
    answer(c, rid, cmd="tping" if cmd == "tp" else "vring", ret=0)
    out = []
    with LOCK:
        alarm(sn, 4 if cmd == "tp" else 5, out, media="photo" if cmd == "tp" else "video")
    PUSH(out)


def stream(c, sn, rid, live):
    """The device's live view: 5 frames a second as binary relay answers, for at most 10 minutes."""
    for i in range(3000):
        if DEVS[sn]["live"] != live or S.sessions.get(c.uid) is not c or S.devices[sn]["online"] == 0:
            return
        head = json.dumps({"f": "relay", "relayid": rid, "cmd": "preview", "cont": 1}).encode()
        c.send(head + b"\0" + b"GVID" + frame("F", i), 0x2)
        time.sleep(0.2)
