"""Stand-ins for the ADAS SDK's servers (none can be had), answered by server.py for their hosts:
- https://sdk.example/token_requst: the STS token service; it issues a temporary OSS key for a device
  (form imei, version, merchantid, uuid) as {"ret":0,"key":"{AccessKeyId,AccessKeySecret,SecurityToken,Expiration}"}.
- https://<bucket>.oss-cn-beijing.aliyuncs.com/<key>: Aliyun OSS; a PUT signed with an issued, unexpired key
  (OSS signature v1 with its security token) stores the object; GET /stub/oss on sdk.example lists them.
- https://sdk.example/uuid_request and /key_request: the licence server. It always refuses: no uuid, no key.
- https://api.map.baidu.com/geosearch/v3/local, /geosearch/v3/detail/<uid>, /cloudrgc/v1: Baidu's LBS cloud
  search, which the Baidu SDK piece the app carries (a_2) calls; it answers from the Baidu stand-in's places
  (stubs/src/main/resources/.../places.json; a place's uid is its index) and checks each request's sign.
"""
import base64, hashlib, hmac, json, math, secrets, threading, time
from pathlib import Path
from datetime import datetime, timezone
from urllib.parse import parse_qs, unquote, urlsplit

STS, OSS, LBS = "sdk.example", "oss-cn-beijing.aliyuncs.com", "api.map.baidu.com"
PLACES = Path(__file__).resolve().parent.parent / "src/main/resources/com/baidu/mapapi/search/core/places.json"
HOSTS = (STS, LBS, OSS, "*." + OSS)  # stubs/hosts leaves OSS out: OSSClient refuses an endpoint that resolves under Robolectric
TOKEN_SECONDS = 3600
KEYS = {}     # AccessKeyId -> (AccessKeySecret, SecurityToken, expiry epoch seconds, imei)
OBJECTS = {}  # "bucket/key" -> bytes
LOCK = threading.Lock()


def handles(host):
    return host in (STS, LBS, OSS) or host.endswith("." + OSS)


def reply(h, code, body, headers=()):
    if not isinstance(body, bytes):
        body = json.dumps(body).encode("utf-8")
    h.send_response(code)
    for k, v in list(headers) + [("Content-Length", str(len(body)))]:
        h.send_header(k, v)
    h.end_headers()
    h.wfile.write(body)


def serve(h, host):
    url = urlsplit(h.path)
    body = h.rfile.read(int(h.headers.get("Content-Length") or 0))
    with LOCK:
        if host == LBS:
            return reply(h, 200, cloud(url))
        if host == STS:
            p = {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}
            if url.path == "/token_requst":
                return reply(h, 200, token(p))
            if url.path in ("/uuid_request", "/key_request"):
                return reply(h, 200, {"ret": 1, "msg": "device not licensed"})
            if url.path == "/stub/oss":
                return reply(h, 200, {k: len(v) for k, v in OBJECTS.items()})
            return reply(h, 404, {"ret": 404, "msg": "no such service"})
        code, msg = put(h, host, url.path, body)
        print(f"OSS {h.command} {host}{url.path}: {code} {msg}", flush=True)
        reply(h, code, f"<Error><Code>{msg}</Code></Error>".encode() if code != 200 else b"",
              [("x-oss-request-id", secrets.token_hex(12))] + ([("ETag", msg)] if code == 200 else []))


def cloud(url):
    """Baidu LBS cloud search over the stand-in's places; the sign is the MD5 of the query before it."""
    query, _, sign = url.query.rpartition("&sign=")
    if sign != hashlib.md5(query.encode()).hexdigest():
        return {"status": 211, "message": "sn校验失败"}
    p = {k: v[0] for k, v in parse_qs(query).items()}
    if "geotable_id" not in p:
        return {"status": 2, "message": "参数错误: geotable_id"}
    places = json.loads(PLACES.read_text("utf-8"))
    item = lambda i: {"uid": i, "title": places[i]["name"], "address": places[i]["address"],
                      "city": places[i]["city"], "location": [places[i]["lng"], places[i]["lat"]]}
    if url.path == "/geosearch/v3/local":
        found = [item(i) for i, pl in enumerate(places) if p.get("q", "") in pl["name"] + pl["address"]
                 and p.get("region", "") in pl["province"] + pl["city"] + pl["district"]]
        return {"status": 0, "message": "ok", "total": len(found), "size": len(found), "contents": found}
    if url.path.startswith("/geosearch/v3/detail/"):
        uid = url.path.rsplit("/", 1)[1]
        if not uid.isdigit() or int(uid) >= len(places):
            return {"status": 3, "message": "poi不存在"}
        return {"status": 0, "message": "ok", "contents": [item(int(uid))]}
    if url.path == "/cloudrgc/v1" and "token" in p and "," in p.get("location", ""):
        lat, lng = map(float, p["location"].split(","))
        near = min(range(len(places)), key=lambda i: math.hypot(places[i]["lat"] - lat, places[i]["lng"] - lng))
        pl = places[near]
        return {"status": 0, "message": "ok", "formatted_address": pl["address"], "pois": [item(near)],
                "address_compents": {k: pl[k] for k in ("province", "city", "district", "street")}}
    return {"status": 2, "message": "参数错误"}


def token(p):
    if not p.get("imei"):
        return {"ret": 2, "msg": "no device code"}
    ak, sk, st = "STS." + secrets.token_hex(8), secrets.token_urlsafe(24), secrets.token_urlsafe(48)
    expiry = int(time.time()) + TOKEN_SECONDS
    KEYS[ak] = (sk, st, expiry, p["imei"])
    key = {"AccessKeyId": ak, "AccessKeySecret": sk, "SecurityToken": st,
           "Expiration": datetime.fromtimestamp(expiry, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")}
    return {"ret": 0, "key": json.dumps(key), "msg": "ok"}


def put(h, host, path, body):
    """Checks the request's signature against the issued key; returns (code, ETag or error code)."""
    if h.command != "PUT" or host == OSS:
        return 405, "MethodNotAllowed"
    auth = h.headers.get("Authorization", "")
    ak, _, sig = auth[4:].partition(":") if auth.startswith("OSS ") else ("", "", "")
    if ak not in KEYS:
        return 403, "InvalidAccessKeyId"
    sk, st, expiry, _ = KEYS[ak]
    if time.time() > expiry or h.headers.get("x-oss-security-token") != st:
        return 403, "SecurityTokenExpired" if time.time() > expiry else "InvalidSecurityToken"
    bucket = host[:-len(OSS) - 1]
    oss = sorted((k.lower(), v.strip()) for k, v in h.headers.items() if k.lower().startswith("x-oss-"))
    text = "\n".join([h.command, h.headers.get("Content-MD5", ""), h.headers.get("Content-Type", ""),
                      h.headers.get("Date", "")] + [f"{k}:{v}" for k, v in oss] + [f"/{bucket}{unquote(path)}"])
    if base64.b64encode(hmac.new(sk.encode(), text.encode(), hashlib.sha1).digest()).decode() != sig:
        return 403, "SignatureDoesNotMatch"
    OBJECTS[bucket + unquote(path)] = body
    return 200, '"' + hashlib.md5(body).hexdigest().upper() + '"'
