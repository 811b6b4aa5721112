#!/usr/bin/env python3
"""Stand-in for the ad server (https://api.autohelper.example, an ad service that can't be had). Python 3 stdlib only.
- GET /ad/get?model=&version=&[currentdevice=&][city=&]clientid=&token= -> {"ret":0,"err":"","list":[{adid, adurl,
  linkurl, position, endtime, prop, singleplaycount}]}: the ads it holds, for a client with an id and a token.
- GET /media/adfile_<adid>.png -> the ad's picture (a solid PNG in the ad's colour).
- GET /ad/report?clientid=&adid=&[clicked=&][city=&]playtime=&model=&token= -> {"ret":0}: keeps the play (or click).
- GET /stub/fail?on=1|0 makes every /ad/ call fail with {"ret":500} (or not); ADS_FAIL=1 starts it failing.
  GET /stub/state -> the reports it kept and the fail switch.
HTTPS on 127.0.0.4:443 (ADS_ADDR changes it) with the backend stand-in's certificate (stubs/target/tls).
"""
import json, os, ssl, struct, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

TLS = Path(__file__).resolve().parent.parent / "target" / "tls"
HOST = "https://api.autohelper.example"
DAY = 24 * 3600
# adid, colour, position, link, seconds until it ends, prop, plays allowed per client (0: any)
ADS = [(1, "2e7d32", "carassist_splash", "http://www.mainsite.example/promo", 30 * DAY, "duration=5,skip=1", 2),
       (2, "c62828", "carassist_carlife", "http://www.mainsite.example/carlife", 30 * DAY, "duration=3", 0),
       (3, "6a1b9a", "carassist_splash", "http://www.mainsite.example/old", -DAY, "duration=5", 0)]
STATE = {"fail": os.environ.get("ADS_FAIL") == "1", "reports": []}
START = int(time.time())
LOCK = threading.Lock()


def png(rgb, w=360, h=640):
    raw = b"".join(b"\0" + bytes.fromhex(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def ads():
    return [dict(adid=i, adurl=f"{HOST}/media/adfile_{i}.png", linkurl=link, position=pos, endtime=START + end,
                 prop=prop, singleplaycount=count) for i, _, pos, link, end, prop, count in ADS]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        with LOCK:
            if url.path.startswith("/media/adfile_"):
                found = [c for i, c, *_ in ADS if url.path == f"/media/adfile_{i}.png"]
                return self.reply(200 if found else 404, png(found[0]) if found else b"", "image/png")
            if url.path == "/stub/fail":
                STATE["fail"] = q.get("on") == "1"
                out = {"fail": STATE["fail"]}
            elif url.path == "/stub/state":
                out = STATE
            elif STATE["fail"]:
                out = {"ret": 500, "err": "ad server failing (told to)"}
            elif not q.get("clientid", "0").isdigit() or q.get("clientid", "0") == "0" or not q.get("token"):
                out = {"ret": 401, "err": "no client"}
            elif url.path == "/ad/get":
                out = {"ret": 0, "err": "", "list": ads()}
            elif url.path == "/ad/report" and q.get("adid", "").isdigit():
                STATE["reports"].append({k: q.get(k) for k in ("clientid", "adid", "clicked", "playtime", "model")})
                out = {"ret": 0, "err": ""}
            else:
                out = {"ret": 404, "err": "unknown call"}
        self.reply(200, json.dumps(out).encode(), "application/json")

    def reply(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        print(f"{self.command} {self.path.split('token=')[0]} -> {args[1]}", flush=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer((os.environ.get("ADS_ADDR", "127.0.0.4"), 443), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(TLS / "cert.pem", TLS / "key.pem")
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print(f"ad stand-in on {HOST} ({server.server_address[0]}:443)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
