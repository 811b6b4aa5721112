#!/usr/bin/env python3
"""Stand-in for the app's REST backend (https://gw-gateway.vendor.example/srm-api/, not served) and for
the WeChat OAuth API (https://api.weixin.qq.com/sns/...) the WeChat sign-in calls. Python 3 stdlib only.
It keeps its state in memory (accounts, SMS codes, tokens, device bindings, messages, sign-ins, orders...)
and computes every answer from it; seed.json beside it holds the starting data.

Run (as root, it listens on 127.0.0.1:443; BACKEND_PORT changes that):
    python3 stubs/backend/server.py          # foreground; Ctrl-C or SIGTERM stops it cleanly
    python3 stubs/backend/server.py stop     # stops a running one (pid in stubs/target/backend.pid)
At start it makes, if missing, stubs/target/tls/{cert.pem,key.pem} (SAN: both hosts, the cloud and ad stand-ins', localhost, 127.0.0.1)
and stubs/target/tls/trust.jks (JDK cacerts + cert.pem, password changeit) for -Djavax.net.ssl.trustStore.
Stand-in phone inbox: GET /stub/sms?phone=P -> latest code sent to P (also printed as "SMS to P: CODE").
WeChat mini program stand-in: GET /stub/friend?latitude=&longitude= -> the friend's position joins the newest open pickup.
App update switch: GET /stub/version?isForce=0|1[&versionNum=X] edits the newest version (env BACKEND_FORCE,
BACKEND_NEWEST set it at start); a versionNum not above 1.4.0 means "no update".
"""
import email.parser, email.policy, hashlib, io, json, math, os, random, secrets, signal, ssl, struct, subprocess
import sys, threading, time, traceback, zipfile, zlib
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit
import adas  # the ADAS SDK's servers (STS, OSS, licence), beside this file

HERE = Path(__file__).resolve().parent
TARGET = HERE.parent / "target"
TLS = TARGET / "tls"
PIDFILE = TARGET / "backend.pid"
GW, WX = "gw-gateway.vendor.example", "api.weixin.qq.com"
CLOUD = "api.cloudservice.example"  # served by the cloud stand-in (stubs/cloud) with this certificate
BASE = f"https://{GW}/srm-api/"
SESSION_GONE = ("SRMSRM.3", "登录已失效，请重新登录")

def now_ms():
    return int(time.time() * 1000)

def fmt(ms, pattern="%Y-%m-%d %H:%M:%S"):
    return datetime.fromtimestamp(int(ms) / 1000).strftime(pattern)

def vtuple(v):
    return tuple(int(x) for x in str(v).split(".") if x.isdigit())

def png(seed, w=96, h=96):
    """A small solid PNG whose colour comes from seed (icons, avatars)."""
    rgb = hashlib.md5(seed.encode()).digest()[:3]
    raw = b"".join(b"\0" + rgb * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

class Fail(Exception):
    def __init__(self, message, code="SRMSRM.1"):
        super().__init__(message)
        self.code, self.message = code, message

def need(cond, message):
    if not cond:
        raise Fail(message)

class State:
    def __init__(self, seed):
        t0 = now_ms()
        self.accounts = {}   # phone -> account
        self.codes = {}      # (phone, flag) -> (code, issued ms)
        self.inbox = {}      # phone -> latest code (the stand-in phone inbox)
        self.verified = {}   # (phone, flag) -> ms, set by checkCode, used by the step after it
        self.tokens = {}     # token -> phone
        self.wx = {}         # unionid -> WeChat account {thirdAccountId, phone, nickName, ...}
        self.wx_tokens = {}  # WeChat access_token -> openid
        self.push = {}       # accountId -> push binding
        self.files = {}      # name -> (content type, bytes), served at /srm-api/files/<name>
        self.feedback, self.orders, self.pickups, self.navigations = [], [], [], []
        self.trips = []      # trips the dashcams reported (/stub/trip), beside each device's past ones
        self.read = set()    # (phone, message id)
        self.devices = {imei: dict(d, imei=imei) for imei, d in seed["devices"].items()}
        for d in self.devices.values():
            if d.get("owner"):
                d["phone"], d["bindTime"] = d.pop("owner"), t0 - 30 * 86400000
        self.messages = [dict(m, createTime=t0 - m.pop("minutesAgo") * 60000) for m in seed["messages"]]
        self.versions = seed["versions"]
        self.latest = newest = max(self.versions, key=lambda v: vtuple(v["versionNum"]))
        newest["isForce"] = os.environ.get("BACKEND_FORCE", newest.get("isForce", "0"))
        newest["versionNum"] = os.environ.get("BACKEND_NEWEST", newest["versionNum"])
        self.services = seed["services"]
        for s in self.services:
            self.files[s["icon"]] = ("image/png", png(s["icon"]))
        self.scenes, self.reports = seed["sceneOrders"], {}
        for o in seed["robberOrders"]:
            d, made = self.devices[o["imei"]], datetime.now().replace(microsecond=0) - timedelta(days=o.pop("daysAgo"))
            self.orders.append(dict(o, vin=d["vin"], phone=d.get("phone"), status="1", createTime=int(made.timestamp() * 1000),
                                    startTime=str(made + timedelta(days=1)), endTime=str(made.replace(year=made.year + 1))))
        self.next_id = 10000

    def new_id(self, prefix=""):
        self.next_id += 1
        return f"{prefix}{self.next_id}"

    # accounts and sessions
    def account(self, phone, create=False):
        if phone not in self.accounts and create:
            self.accounts[phone] = dict(phone=phone, ownerId=self.new_id("VO"), nickName="", pictureUrl="", sex="",
                                        province="", city="", signins=[], points=[])
        need(phone in self.accounts, "用户不存在")
        return self.accounts[phone]

    def who(self, p, me):
        """The account a request names: thirdAccountId (WeChat user) or phone, else the token's phone."""
        tid = p.get("thirdAccountId")
        if tid:
            w = next((w for w in self.wx.values() if w["thirdAccountId"] == tid), None)
            need(w and w.get("phone"), "用户不存在")
            return self.account(w["phone"])
        return self.account(p.get("phone") or me)

    def devices_of(self, phone):
        return sorted((d for d in self.devices.values() if d.get("phone") == phone), key=lambda d: d["bindTime"])

    def login(self, phone):
        """Signs phone in with a new token; loginOut of the phone ends all its sessions."""
        a = self.account(phone, create=True)
        token = secrets.token_hex(16)
        self.tokens[token] = phone
        a["logins"] = a.get("logins", 0) + 1
        devs = self.devices_of(phone)
        d = devs[0] if devs else {}
        tid = next((w["thirdAccountId"] for w in self.wx.values() if w.get("phone") == phone), "")
        return dict(phone=phone, token=token, vehicleOwnerId=a["ownerId"], imei=d.get("imei", ""),
                    vin=d.get("vin", ""), cpuId=d.get("cpuId", ""), thirdAccountId=tid)

    # SMS codes: flag 1 login, 2 new phone, 3 unbind device, 5 change phone (old number)
    def send_code(self, phone, flag):
        need(len(phone) == 11 and phone.isdigit() and phone[0] == "1", "请输入正确的手机号码")
        if flag in ("3", "5"):
            need(phone in self.accounts, "该手机号未注册")
        if flag == "2":
            need(phone not in self.accounts, "该手机号已被注册")
        code = f"{random.randrange(1000000):06d}"
        self.codes[(phone, flag)], self.inbox[phone] = (code, now_ms()), code
        print(f"SMS to {phone}: {code}", flush=True)

    def check_code(self, phone, flag, code):
        sent = self.codes.get((phone, flag))
        need(sent, "请先获取验证码")
        need(now_ms() - sent[1] < 5 * 60000, "验证码已失效，请重新获取")
        need(code == sent[0], "验证码错误")
        del self.codes[(phone, flag)]
        self.verified[(phone, flag)] = now_ms()

    def take_verified(self, phone, flag):
        t = self.verified.pop((phone, flag), 0)
        need(now_ms() - t < 10 * 60000, "请先验证手机号")

S = None
ROUTES = {}  # path under /srm-api/ -> (handler(params, my phone), needs login)

def api(path, login=True):
    def reg(fn):
        ROUTES[path] = (fn, login)
        return fn
    return reg

# ---- login and account ----
@api("app-api/login/getCheckCodeByPhone", login=False)
def get_check_code(p, me):
    S.send_code(p.get("phone", ""), p.get("flag", "1"))
    return ""

@api("app-api/login/selectLoginFirst", login=False)
def select_login_first(p, me):
    return {"isLoginFirst": str(S.accounts.get(p.get("phone"), {}).get("logins", 0) == 0).lower()}

@api("app-api/login/checkCode", login=False)
def check_code(p, me):
    S.check_code(p.get("phone", ""), p.get("flag", "1"), p.get("checkCode", ""))
    return ""

@api("app-api/login/doLogin", login=False)
def do_login(p, me):
    S.check_code(p.get("phone", ""), p.get("flag", "1"), p.get("checkCode", ""))
    S.verified.pop((p["phone"], p.get("flag", "1")), None)
    return S.login(p["phone"])

@api("app-api/login/appWechatbindPhone", login=False)
def wechat_bind_phone(p, me):
    need(p.get("account"), "参数错误")
    w = S.wx.setdefault(p["account"], {"thirdAccountId": S.new_id("TA"), "phone": ""})
    w.update({k: p.get(k, "") for k in ("nickName", "headPicture", "sex", "province", "city")})
    if w["phone"] in S.accounts:
        return dict(S.login(w["phone"]), isBindPhone="true")
    return {"isBindPhone": "false", "thirdAccountId": w["thirdAccountId"]}

@api("app-api/login/appWechatLogin", login=False)
def wechat_login(p, me):
    phone, tid = p.get("phone", ""), p.get("thirdAccountId")
    w = next((w for w in S.wx.values() if w["thirdAccountId"] == tid), None)
    need(w, "微信账号不存在")
    S.take_verified(phone, "1")
    a = S.account(phone, create=True)
    for k, v in (("nickName", w["nickName"]), ("pictureUrl", w["headPicture"]), ("sex", w["sex"]),
                 ("province", w["province"]), ("city", w["city"])):
        a[k] = a[k] or v
    w["phone"] = phone
    return S.login(phone)

@api("app-api/login/accountBind")
def account_bind(p, me):
    S.push[p.get("accountId") or me] = {k: p.get(k, "") for k in ("deviceType", "vin", "devicePushId")}
    return ""

@api("app-api/login/checkHasDevice")
def check_has_device(p, me):
    phones = [a["phone"] for a in S.accounts.values() if a["ownerId"] == p.get("vehicleOwnerId")]
    return str(bool(phones and S.devices_of(phones[0]))).lower()

@api("app-api/setting/loginOut")
def login_out(p, me):
    S.tokens.pop(p["_token"], None)
    for t in [t for t, ph in S.tokens.items() if ph == p.get("phone")]:
        del S.tokens[t]
    return ""

@api("app-api/setting/exchangePhone")
def exchange_phone(p, me):
    old, new = p.get("oldPhone", ""), p.get("newPhone", "")
    a = S.account(old)
    need(new not in S.accounts, "该手机号已被注册")
    S.take_verified(old, "5")  # step 1 checked the old number, step 2 the new one
    S.take_verified(new, "2")
    S.accounts[new] = S.accounts.pop(old)
    a["phone"] = new
    for rec in list(S.devices.values()) + list(S.wx.values()):
        if rec.get("phone") == old:
            rec["phone"] = new
    for t, ph in S.tokens.items():
        if ph == old:
            S.tokens[t] = new
    S.read = {(new if ph == old else ph, i) for ph, i in S.read}
    return ""

@api("app-api/setting/saveFeedback")
def save_feedback(p, me):
    need(p.get("content"), "请填写反馈内容")
    S.feedback.append(dict(phone=me, content=p["content"], imageContent=p.get("imageContent", ""), time=now_ms()))
    print(f"feedback from {me}: {S.feedback[-1]}", flush=True)
    return ""

@api("app-api/setting/newestVersion", login=False)
def newest_version(p, me):
    n = S.latest
    if vtuple(n["versionNum"]) <= vtuple(p.get("versionNum", "0")):
        return ""
    return {"isForce": n["isForce"], "url": BASE + "downloads/mibevel.apk", "versionNum": n["versionNum"],
            "description": n.get("description", "")}

@api("app-api/app/versionManage", login=False)
def version_manage(p, me):
    v = vtuple(p.get("versionNum", "0"))
    return [{"image": BASE + "files/" + s["icon"], "name": s["name"], "description": s["description"]}
            for s in S.services if vtuple(s.get("minVersion", "0")) <= v]

# ---- profile, sign-in, points ----
def profile(a):
    return {k: a[k] for k in ("phone", "nickName", "pictureUrl", "province", "city")}

@api("app-api/pc/getUserInfo")
def get_user_info(p, me):
    a = S.who(p, me)
    return dict(profile(a), ownerId=a["ownerId"], sex=a["sex"], totalIntegrate=str(total_points(a)))

@api("app-api/pc/getUserDetail")
def get_user_detail(p, me):
    a = S.who(p, me)
    return dict(profile(a), ownerId=a["ownerId"], sex={"1": "男", "2": "女"}.get(a["sex"], ""))

@api("app-api/pc/updatePcMessage")
def update_pc_message(p, me):
    a = S.who(p, me)
    fields = [k for k in ("nickName", "sex", "province", "city", "pictureUrl") if k in p]
    need(fields, "参数错误")
    a.update({k: p[k] for k in fields})
    return ""

@api("app-api/pc/uploadHeadPicture")
def upload_head_picture(p, me):
    f = p["_files"].get("headPicture")
    need(f and f[2], "请选择图片")
    ctype = "image/png" if f[2][:4] == b"\x89PNG" else "image/jpeg"
    name = f"{S.new_id('img')}.{ctype.split('/')[1]}"
    S.files[name] = (ctype, f[2])
    return BASE + "files/" + name

def total_points(a):
    return sum(int(x["pointsAvailable"]) * (1 if x["detailType"] == "1" else -1) for x in a["points"])

@api("app-api/daily_bonus/checkSigning")
def check_signing(p, me):
    return str(date.today().isoformat() not in S.who(p, me)["signins"]).lower()

@api("app-api/daily_bonus/saveSigninRecord")
def save_signin_record(p, me):
    a = S.who(p, me)
    at = int(p.get("signinTime") or now_ms())
    day = datetime.fromtimestamp(at / 1000).date()
    need(day.isoformat() not in a["signins"], "今日已签到，请不要重复签到")
    a["signins"].append(day.isoformat())
    streak = 1
    while (day - timedelta(days=streak)).isoformat() in a["signins"]:
        streak += 1
    integral = min(streak, 7)  # one point a day, growing with the streak up to 7
    a["points"].append(dict(detailType="1", pointsAvailable=str(integral), source="1", createTime=str(at)))
    return {"week": f"已连续签到{streak}天", "integral": str(integral), "totalIntegrate": str(total_points(a))}

@api("app-api/pc/integralDetail")
def integral_detail(p, me):
    return list(reversed(S.who(p, me)["points"]))

# ---- messages ----
def messages_of(phone, imei, mtype):
    mine = [m for m in S.messages if m.get("phone") in (None, phone) and m.get("imei") in (None, imei)
            and (not mtype or m["messageType"] == mtype)]
    return sorted(mine, key=lambda m: -m["createTime"])

def message_row(m, phone):
    return dict({k: str(v) for k, v in m.items() if k not in ("phone", "imei")},
                isRead="1" if (phone, m["id"]) in S.read else "0")

@api("app-api/message/getMessageList")
def get_message_list(p, me):
    phone = S.who(p, me)["phone"]
    return [message_row(m, phone) for m in messages_of(phone, p.get("imei"), p.get("messageType"))]

@api("app-api/message/getUnreadNum")
def get_unread_num(p, me):
    phone = S.who(p, me)["phone"]
    rows = [message_row(m, phone) for m in messages_of(phone, p.get("imei"), p.get("messageType"))]
    return {"num": str(sum(r["isRead"] == "0" for r in rows))}

@api("app-api/message/updateMessageStatus")
def update_message_status(p, me):
    phone = S.who(p, me)["phone"]
    need(any(m["id"] == p.get("messageId") for m in S.messages), "消息不存在")
    (S.read.add if p.get("isRead", "1") == "1" else S.read.discard)((phone, p["messageId"]))
    return ""

@api("app-api/message/produceMessage")
def produce_message(p, me):
    need(p.get("messageContent"), "参数错误")
    m = dict(id=S.new_id("M"), messageType=p.get("messageType", "7"), messageContent=p["messageContent"],
             createTime=now_ms(), phone=p.get("phone") or me)
    S.messages.append(m)
    return {"id": m["id"]}

# ---- devices ----
def device_row(d):
    keys = ("imei", "vin", "cpuId", "deviceName", "brandName", "seriesName", "modelName", "licensePlate")
    return dict({k: d.get(k, "") for k in keys}, bindTime=str(d.get("bindTime", "")))

@api("app-api/device/getDeviceList")
def get_device_list(p, me):
    return [device_row(d) for d in S.devices_of(S.who(p, me)["phone"])]

@api("app-api/device/getDevice")
def get_device(p, me):
    d = S.devices.get(p.get("imei"))
    need(d, "设备不存在")
    need(d.get("phone") == me, "该设备未绑定到此账号")
    return device_row(d)

@api("app-api/device/bandDevice")
def band_device(p, me):
    phone = S.who(p, me)["phone"]
    d = S.devices.get(p.get("imei"))
    need(d, "设备不存在")
    need(not d.get("vin") or d["vin"] == p.get("vin"), "车架号与设备不符")
    need(d.get("phone") in (None, phone), "该设备已被其他账号绑定")
    if d.get("phone") != phone:
        d.update(phone=phone, vin=p.get("vin"), bindTime=now_ms())
    return {"cpuId": d["cpuId"], "imei": d["imei"], "vin": d["vin"]}

@api("app-api/device/untiedDevice")
def untied_device(p, me):
    phone = S.who(p, me)["phone"]
    d = S.devices.get(p.get("imei"))
    need(d and d.get("phone") == phone, "该设备未绑定到此账号")
    S.take_verified(phone, "3")
    d.pop("phone")
    d.pop("bindTime")
    return ""

# ---- anti-theft insurance: orders stay unpaid here (the pay stand-ins answer unpaid/cancelled) ----
def my_device(me, imei=None, vin=None):
    d = S.devices.get(imei) if imei else next((d for d in S.devices.values() if vin and d["vin"] == vin), None)
    need(d and d.get("phone") == me, "请先绑定设备")
    return d

def policy_row(o):
    S.files[f"policy-{o['orderNumber']}.txt"] = ("text/plain;charset=UTF-8", json.dumps(o, ensure_ascii=False).encode())
    active = o["status"] == "1" and o["endTime"] > fmt(now_ms())
    return dict({k: o.get(k, "") for k in ("orderNumber", "startTime", "endTime", "paymentMoney", "productType")},
                status="1" if active else "0", pdfUrl=f"{BASE}files/policy-{o['orderNumber']}.txt")

HOLD_MS = 30 * 60000

def paid_orders(imei):
    return sorted((o for o in S.orders if o["imei"] == imei and o["status"] == "1"), key=lambda o: o["createTime"])

@api("app-api/robberSecurity/getRobberOrder")
def get_robber_order(p, me):
    orders = paid_orders(my_device(me, p.get("imei"))["imei"])
    need(orders, "暂无保单")
    return policy_row(orders[-1])

@api("app-api/robberSecurity/checkUserCanBuy")
def check_user_can_buy(p, me):
    imei = my_device(me, p.get("imei"))["imei"]
    orders = paid_orders(imei)
    if orders and policy_row(orders[-1])["status"] == "1":
        return {"status": "3", "nowTime": fmt(now_ms()), "createTime": fmt(orders[-1]["createTime"])}
    # an unpaid order holds the purchase for a while: "2", then it may be bought again; the app shows
    # nowTime - createTime as the time left, so these are the hold's end and now
    unpaid = [o for o in S.orders if o["imei"] == imei and o["status"] == "0" and now_ms() - o["createTime"] < HOLD_MS]
    return {"status": "2" if unpaid else "1", "nowTime": fmt(unpaid[-1]["createTime"] + HOLD_MS if unpaid else now_ms()),
            "createTime": fmt(now_ms()) if unpaid else ""}

@api("app-api/robberSecurity/getUserMessage")
def get_user_message(p, me):
    d = my_device(me, vin=p.get("vin"))
    last = ([o for o in S.orders if o["vin"] == d["vin"]] or [{}])[-1]
    return {"userName": last.get("userName", ""), "identity": last.get("identity", ""),
            "identityType": last.get("identityType", "1"), "license": d.get("licensePlate", ""),
            "contactNumber": last.get("contactNumber", me)}

@api("app-api/robberSecurity/saveRobberSecurity")
def save_robber_security(p, me):
    d = my_device(me, p.get("imei"))
    need(p.get("productType") in ("1", "2", "3"), "请选择保障套餐")
    start = datetime.now().replace(microsecond=0) + timedelta(days=1)
    o = dict({k: v for k, v in p.items() if not k.startswith("_")}, orderNumber=S.new_id("RS" + date.today().strftime("%Y%m%d")),
             imei=d["imei"], vin=d["vin"], phone=me, status="0", createTime=now_ms(),
             startTime=str(start), endTime=str(start.replace(year=start.year + 1)))
    S.orders.append(o)
    return {"orderNumber": o["orderNumber"]}

def find_order(p, me):
    o = next((o for o in S.orders if o["orderNumber"] == p.get("orderNumber")), None) or \
        ([o for o in S.orders if o["phone"] == me] or [None])[-1]
    need(o, "订单不存在")
    return o

@api("app-api/robberSecurity/getOrderMessageOfSn")
def get_order_message_of_sn(p, me):
    o = find_order(p, me)
    if p.get("paymentMethod") == "2":
        fields = dict(app_id="ALIPAY_APP_ID_PLACEHOLDER", method="alipay.trade.app.pay", out_trade_no=o["orderNumber"],
                      total_amount=o.get("paymentMoney", ""), subject="盗抢保障")
    else:
        fields = dict(appid="WECHAT_APP_ID_PLACEHOLDER", partnerid="1900000000", prepayid="wx" + o["orderNumber"],
                      noncestr=secrets.token_hex(8), timestamp=str(int(time.time())))
    qs = "&".join(f"{k}={v}" for k, v in fields.items())
    return {"data": qs + "&sign=" + hashlib.md5(qs.encode()).hexdigest().upper()}

@api("app-api/robberSecurity/getPayResult")
def get_pay_result(p, me):
    o = find_order(p, me)
    return {"orderNumber": o["orderNumber"], "status": o["status"]}

# ---- scene insurance ----
def scene_row(s):
    start = datetime.combine(date.today() - timedelta(days=s["startDaysAgo"]), datetime.min.time()).replace(hour=8)
    end = start + timedelta(days=s["days"])
    plate = S.devices.get(s["imei"], {}).get("licensePlate", "")
    return dict({k: s[k] for k in ("codeNumber", "opProductName", "actualAmount", "policyHolder")}, plate=plate,
                startTime=str(start), endTime=str(end), createTime=str(start - timedelta(hours=1)),
                payTime=str(start - timedelta(minutes=58)), policyNumber="P" + s["codeNumber"][2:],
                status="1" if end > datetime.now() else "2")

@api("app-api/sceneRisk/getSceneRiskList")
def get_scene_risk_list(p, me):
    my_device(me, p.get("imei"))
    rows = [scene_row(s) for s in S.scenes if s["imei"] == p.get("imei")]
    return [r for r in rows if r["status"] == p.get("status", r["status"])]

@api("app-api/sceneRisk/getSceneRiskPolicyDetail")
def get_scene_risk_policy_detail(p, me):
    s = next((s for s in S.scenes if s["codeNumber"] == p.get("codeNumber")), None)
    need(s and S.devices[s["imei"]].get("phone") == me, "保单不存在")
    return scene_row(s)

# ---- trips and driving reports: each device's trips are worked out from its imei and the date ----
EVENTS = ("overtakingNum", "overtakingDangerouslyNum", "rideLineDriveNum", "fatigueDrivingNum",
          "speedLimitAlarmNum", "sharpSpeedUpNum", "sharpSpeedDownNum", "sharpTurnNum")

def trips(d, days=62):
    lat0, lng0, _ = d["place"]
    out = []
    for back in range(days, -1, -1):
        day = date.today() - timedelta(days=back)
        r = random.Random(f"{d['imei']}:{day}")
        for k in range(r.choice((0, 1, 2, 2))):
            start = datetime.combine(day, datetime.min.time()) + timedelta(hours=7 + 9 * k + r.randrange(3),
                                                                           minutes=r.randrange(60))
            minutes, kmh = r.randrange(12, 70), r.randrange(25, 60)
            ev = {e: r.choice((0, 0, 0, 1, 1, 2, 3)) for e in EVENTS}
            a = (lat0 + r.uniform(-.03, .03), lng0 + r.uniform(-.03, .03))
            b = (lat0 + r.uniform(-.05, .05), lng0 + r.uniform(-.05, .05))
            t = dict(id=f"T{d['imei'][-4:]}{day:%Y%m%d}{k}", startTime=int(start.timestamp() * 1000),
                     drivingTime=minutes * 60000, travelMileage=round(minutes / 60 * kmh, 2),
                     travelScore=max(60, 100 - 2 * sum(ev.values())), points=(a, b), **ev)
            t["endTime"] = t["startTime"] + t["drivingTime"]
            if t["endTime"] <= now_ms():
                out.append(t)
    since = datetime.combine(date.today() - timedelta(days=days), datetime.min.time()).timestamp() * 1000
    return sorted(out + [t for t in S.trips if t["imei"] == d["imei"] and t["startTime"] >= since],
                  key=lambda t: t["startTime"])

def trip_row(t, detail=False):
    row = {k: str(v) for k, v in t.items() if k != "points"}
    if detail:
        (la, lo), (lb, lob) = t["points"]
        row.update(startLatitude=str(la), startLongitude=str(lo), endLatitude=str(lb), endLongitude=str(lob),
                   hisLatests=[{"latitude": f"{la + (lb - la) * i / 10:.6f}",
                                "longitude": f"{lo + (lob - lo) * i / 10 + (.002 if i % 2 else 0):.6f}"}
                               for i in range(11)])
    return row

@api("xdApp/drivingBehavior/getTripAll")
def get_trip_all(p, me):
    until = int(p.get("endTime") or now_ms()) + (86400000 if p.get("endTime") else 0)
    rows = [t for t in reversed(trips(my_device(me, p.get("imei")))) if t["endTime"] < until]
    size, page = int(p.get("pageSize") or 20), int(p.get("pageIndex") or 1)
    return [trip_row(t) for t in rows[(page - 1) * size: page * size]]

@api("xdApp/drivingBehavior/getTripDetail")
def get_trip_detail(p, me):
    all_ = trips(my_device(me, p.get("imei")))
    t = next((t for t in all_ if t["id"] == p.get("tripId")), None) if p.get("tripId") else (all_ or [None])[-1]
    return trip_row(t, True) if t else {"travelScore": ""}

def report(d, first, last, rid):
    ts = [t for t in trips(d) if first <= datetime.fromtimestamp(t["startTime"] / 1000).date() <= last]
    if not ts:
        return {"id": rid, "travelScore": "", "integral": "0"}
    km = sum(t["travelMileage"] for t in ts)
    score = round(sum(t["travelScore"] * t["travelMileage"] for t in ts) / km) if km else 0
    S.reports[rid] = {e: sum(t[e] for t in ts) for e in EVENTS}
    return dict({e: str(v) for e, v in S.reports[rid].items()}, id=rid, travelScore=str(score),
                travelMileage=f"{km:.2f}", totalTripsNum=str(len(ts)), travelOil=f"{km * .075:.2f}",
                drivingTime=f"{sum(t['drivingTime'] for t in ts) / 3600000:.2f}", integral=str(score // 10))

@api("xdApp/drivingBehavior/getWeekReport")
def get_week_report(p, me):
    d = my_device(me, p.get("imei"))
    if p.get("startTime"):
        first, last = (date.fromisoformat(p[k][:10]) for k in ("startTime", "endTime"))
    else:  # last week, Monday to Sunday
        first = date.today() - timedelta(days=date.today().weekday() + 7)
        last = first + timedelta(days=6)
    return report(d, first, last, f"W{d['imei'][-4:]}{first:%Y%m%d}")

@api("xdApp/drivingBehavior/getMonthReport")
def get_month_report(p, me):
    d = my_device(me, p.get("imei"))
    first = date.fromisoformat((p.get("month") or f"{date.today():%Y-%m}") + "-01")
    last = (first + timedelta(days=32)).replace(day=1) - timedelta(days=1)
    return report(d, first, last, f"M{d['imei'][-4:]}{first:%Y%m}")

ADVICE = {"overtakingNum": "超车较多，保持车道行驶更安全", "overtakingDangerouslyNum": "存在危险超车，请保持安全车距",
          "rideLineDriveNum": "注意不要骑线行驶", "fatigueDrivingNum": "连续驾驶请适时休息，避免疲劳驾驶",
          "speedLimitAlarmNum": "请遵守限速，减少超速", "sharpSpeedUpNum": "起步请平缓，减少急加速",
          "sharpSpeedDownNum": "提前预判路况，减少急减速", "sharpTurnNum": "转弯请减速慢行，减少急转弯"}

@api("xdApp/drivingBehavior/optimizeSuggest")
def optimize_suggest(p, me):
    rid = p.get("id", "")
    counts = S.reports.get(rid) or next((t for d in S.devices.values() if d.get("phone") == me
                                        for t in trips(d) if t["id"] == rid), None)
    need(counts, "行程不存在")
    worst = max(EVENTS, key=lambda e: counts[e])
    if not counts[worst]:
        return {"optimize": "驾驶习惯良好，请继续保持", "sweet": ["安全驾驶，平安到家"]}
    return {"optimize": ADVICE[worst], "sweet": [f"本{ {'WEEK': '周', 'MONTH': '月'}.get(p.get('category'), '次')}共{counts[worst]}次"]}

# ---- pick-up friend, car location, navigation ----
@api("xdApp/rp/getVehicleAndDevicedMes")
def vehicle_and_device(p, me):
    d = my_device(me, p.get("imei"), p.get("vin"))
    need(d.get("online", True), "车辆不在线，请稍后再试")
    return dict(device_row(d), online="1")

@api("xdApp/rp/findLocationLatestByVin")
def find_location_latest_by_vin(p, me):
    d = my_device(me, vin=p.get("vin"))
    ts = trips(d, 7)
    la, lo = ts[-1]["points"][1] if ts else d["place"][:2]
    return {"vin": d["vin"], "latitude": f"{la:.6f}", "longitude": f"{lo:.6f}", "areaInfo": d["place"][2],
            "time": str(ts[-1]["endTime"] if ts else now_ms())}

def pickup_row(r):
    state = r["state"] if r["state"] != "open" or now_ms() - r["createTime"] < 15 * 60000 else "timeout"
    return dict({k: str(r.get(k, "")) for k in ("id", "createTime", "ownerLocation", "startLatitude", "startLongitude",
                                               "phoneNum", "startTime", "endTime")},
                **{k: str(r.get(k, "")) for k in ("friendLocation", "endLatitude", "endLongitude")}, sign="0" if state == "open" else "1",
                status={"open": "进行中", "cancelled": "已取消", "timeout": "已超时"}[state])

@api("xdApp/rp/savePickRecord")
def save_pick_record(p, me):
    d = my_device(me, p.get("imei"), p.get("vin"))
    need(not any(r["vin"] == d["vin"] and pickup_row(r)["sign"] == "0" for r in S.pickups), "已有进行中的接人")
    r = dict({k: v for k, v in p.items() if not k.startswith("_")}, id=S.new_id("PK"), vin=d["vin"],
             createTime=now_ms(), startTime=now_ms(), state="open")
    S.pickups.append(r)
    return pickup_row(r)

@api("xdApp/rp/selectTripDetail")
def select_trip_detail(p, me):
    r = next((r for r in S.pickups if r["id"] == p.get("tripId")), None)
    need(r, "接人记录不存在")
    return pickup_row(r)

@api("xdApp/rp/offPickFriend")
def off_pick_friend(p, me):
    open_ = [r for r in S.pickups if r["vin"] == p.get("vin") and pickup_row(r)["sign"] == "0"]
    need(open_, "没有进行中的接人")
    for r in open_:
        r.update(state="cancelled", endTime=now_ms())
    return ""

@api("xdApp/rp/queryPickRecordByVinOrFriend")
def query_pick_records(p, me):
    rows = [pickup_row(r) for r in reversed(S.pickups) if r["vin"] == p.get("vin")]
    page = int(p.get("pageIndex") or 1)
    return rows[(page - 1) * 20: page * 20]

@api("appointment/navigation/setAppointmentNavigation")
def set_appointment_navigation(p, me):
    need(p.get("destinationName") and p.get("destinationLatitude"), "请选择目的地")
    S.navigations.append(dict({k: v for k, v in p.items() if not k.startswith("_")}, phone=me, sent=now_ms()))
    return ""

# ---- WeChat OAuth stand-in (api.weixin.qq.com): the user is derived from the auth code ----
def wechat(path, p):
    if path == "/sns/oauth2/access_token":
        if not (p.get("appid") and p.get("secret")):
            return {"errcode": 40013, "errmsg": "invalid appid"}
        if not p.get("code") or p.get("grant_type") != "authorization_code":
            return {"errcode": 40029, "errmsg": "invalid code"}
        openid = "o" + hashlib.sha1(f"{p['appid']}:{p['code']}".encode()).hexdigest()[:27]
        token = secrets.token_hex(20)
        S.wx_tokens[token] = (openid, p["code"])
        return {"access_token": token, "expires_in": 7200, "refresh_token": secrets.token_hex(20),
                "openid": openid, "scope": "snsapi_userinfo",
                "unionid": "u" + hashlib.sha1(p["code"].encode()).hexdigest()[:27]}
    if path == "/sns/userinfo":
        openid, code = S.wx_tokens.get(p.get("access_token"), (None, None))
        if not openid or openid != p.get("openid"):
            return {"errcode": 40001, "errmsg": "invalid credential, access_token is invalid or not latest"}
        h = int(hashlib.sha1(code.encode()).hexdigest(), 16)
        places = [("广东", "深圳"), ("浙江", "杭州"), ("北京", "北京"), ("四川", "成都")]
        province, city = places[h % len(places)]
        S.files.setdefault(f"wx-{openid}.png", ("image/png", png(openid)))
        return {"openid": openid, "unionid": "u" + hashlib.sha1(code.encode()).hexdigest()[:27],
                "nickname": f"微信用户{h % 10000:04d}", "sex": 1 + h % 2, "province": province, "city": city,
                "country": "中国", "headimgurl": f"{BASE}files/wx-{openid}.png", "privilege": []}
    return None

# ---- HTTP ----
def apk():
    """The download the newest version's url points at: a small zip named like an APK."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("version.txt", f"com.mibevel.rearviewmirror {S.latest['versionNum']}\n")
    return buf.getvalue()

def admin(path, p):
    if path == "/stub/sms":
        return {"phone": p.get("phone", ""), "code": S.inbox.get(p.get("phone"), "")}
    if path == "/stub/friend":  # the WeChat mini program: the friend shares a position with the newest open pickup
        r = next((r for r in reversed(S.pickups) if pickup_row(r)["sign"] == "0"), None)
        if not r:
            return {"error": "没有进行中的接人"}
        la, lo = float(p.get("latitude", 0)), float(p.get("longitude", 0))
        places = json.loads((HERE.parent / "src/main/resources/amap-places.json").read_text("utf-8"))
        near = min(places, key=lambda q: (q["lat"] - la) ** 2 + (q["lng"] - lo) ** 2)
        r.update(endLatitude=f"{la:.6f}", endLongitude=f"{lo:.6f}", friendLocation=f"{near['district']}{near['name']}附近")
        return pickup_row(r)
    if path == "/stub/feedback":  # the feedback the users sent, the newest last
        return S.feedback
    if path == "/stub/trip":  # the dashcam reports a trip that ended daysAgo (0: now), from where the car last was to `to`
        d = S.devices[p.get("imei")]
        past = trips(d, 7)
        a, b = past[-1]["points"][1] if past else d["place"][:2], tuple(float(x) for x in p["to"].split(","))
        minutes, ev = int(p.get("minutes", 30)), {e: int(p.get(e, 0)) for e in EVENTS}
        km = float(p.get("km") or 111.2 * ((b[0] - a[0]) ** 2 + ((b[1] - a[1]) * math.cos(math.radians(a[0]))) ** 2) ** .5)
        end = now_ms() - int(p.get("daysAgo", 0)) * 86400000
        t = dict(id=S.new_id("T"), imei=d["imei"], startTime=end - minutes * 60000, endTime=end,
                 drivingTime=minutes * 60000, travelMileage=round(km, 2), travelScore=max(60, 100 - 2 * sum(ev.values())),
                 points=(a, b), **ev)
        S.trips.append(t)
        return trip_row(t)
    if path == "/stub/navigation":  # what the car's navigator got last
        return S.navigations[-1] if S.navigations else {}
    if path == "/stub/version":
        n = S.latest
        if p.get("isForce") in ("0", "1"):
            n["isForce"] = p["isForce"]
        if p.get("versionNum"):
            n["versionNum"] = p["versionNum"]
        return n
    return None

def form(headers, body):
    """GET/POST parameters: JSON body, multipart parts (files go to "_files") or a form body."""
    ctype = headers.get("Content-Type", "")
    if not body:
        return {}
    if "json" in ctype or body[:1] == b"{":
        data = json.loads(body.decode("utf-8") or "{}")
        return {k: v if isinstance(v, str) else json.dumps(v) for k, v in data.items() if v is not None}
    if ctype.startswith("multipart/"):
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
        out, files = {}, {}
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if part.get_filename() is not None:
                files[name] = (part.get_filename(), part.get_content_type(), part.get_payload(decode=True))
            else:
                out[name] = part.get_payload(decode=True).decode("utf-8")
        return dict(out, _files=files)
    return {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}

class Handler(BaseHTTPRequestHandler):
    protocol_version, timeout = "HTTP/1.1", 60

    def handle(self):
        try:  # the TLS handshake runs here, in the connection's own thread, not in the accept loop
            self.connection.do_handshake()
        except (ssl.SSLError, OSError) as e:
            return print(f"TLS handshake failed: {e}", flush=True)
        super().handle()

    def do_GET(self):
        try:
            self.serve()
        except Exception:  # a slip in a handler or odd parameters: answer instead of dropping the connection
            traceback.print_exc()
            self.send(500, {"status": "FAILED", "data": "", "errorCode": "500", "errorMessage": "服务器繁忙，请稍后再试"})

    do_POST = do_HEAD = do_PUT = do_GET

    def send(self, code, body, ctype="application/json;charset=UTF-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def serve(self):
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0]
        if adas.handles(host):
            return adas.serve(self, host)
        p = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        p.update(form(self.headers, self.rfile.read(int(self.headers.get("Content-Length") or 0))))
        p.setdefault("_files", {})
        with LOCK:
            if host == WX:
                reply = wechat(url.path, p)
                return self.send(200, reply) if reply is not None else self.send(404, {"errcode": 404})
            reply = admin(url.path, p)
            if reply is not None:
                return self.send(200, reply)
            path = url.path[len("/srm-api/"):] if url.path.startswith("/srm-api/") else None
            if path == "downloads/mibevel.apk":
                return self.send(200, apk(), "application/vnd.android.package-archive")
            if path and path.startswith("files/") and path[6:] in S.files:
                ctype, data = S.files[path[6:]]
                return self.send(200, data, ctype)
            if path not in ROUTES:
                return self.send(404, {"status": "FAILED", "errorCode": "404", "errorMessage": "接口不存在"})
            fn, login = ROUTES[path]
            p["_token"] = self.headers.get("token", "")
            me = S.tokens.get(p["_token"])
            try:
                if login and not me:
                    raise Fail(SESSION_GONE[1], SESSION_GONE[0])
                data = fn(p, me)
                self.send(200, {"status": "SUCCEED", "data": data, "errorCode": "", "errorMessage": ""})
            except Fail as e:
                self.send(200, {"status": "FAILED", "data": "", "errorCode": e.code, "errorMessage": e.message})

    def log_message(self, fmt_, *args):
        if len(args) < 3:  # not a request's line: the server's own note (an idle connection timed out, an error)
            return print(fmt_ % args, flush=True)
        print(f"{self.command} {self.headers.get('Host', '')}{self.path.split('?')[0]} -> {args[1]}", flush=True)

def tls():
    """Makes the stand-in certificate and the Java trust store (JDK cacerts + it) if missing."""
    TLS.mkdir(parents=True, exist_ok=True)
    cert, key, jks = TLS / "cert.pem", TLS / "key.pem", TLS / "trust.jks"
    san = f"subjectAltName=DNS:{GW},DNS:{WX},DNS:{CLOUD},DNS:api.autohelper.example,DNS:localhost,IP:127.0.0.1" + "".join(",DNS:" + h for h in adas.HOSTS)
    if not (cert.exists() and key.exists() and (TLS / "san.txt").exists() and (TLS / "san.txt").read_text() == san):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-subj",
                        f"/CN={GW}", "-addext", san,
                        "-keyout", str(key), "-out", str(cert)], check=True, capture_output=True)
        (TLS / "san.txt").write_text(san)
        jks.unlink(missing_ok=True)
    if not jks.exists():
        java = Path(os.path.realpath(subprocess.run(["which", "java"], capture_output=True, text=True).stdout.strip()))
        cacerts = java.parent.parent / "lib/security/cacerts"
        if cacerts.exists():
            jks.write_bytes(cacerts.read_bytes())
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "srm-backend-stand-in", "-file", str(cert),
                        "-keystore", str(jks), "-storepass", "changeit"], check=True, capture_output=True)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    return ctx

LOCK = threading.Lock()

def main():
    global S
    if sys.argv[1:] == ["tls"]:  # the build makes the certificate and trust store before any JVM starts
        tls()
        return
    if sys.argv[1:] == ["stop"]:
        if PIDFILE.exists():
            os.kill(int(PIDFILE.read_text()), signal.SIGTERM)
        return
    S = State(json.loads((HERE / "seed.json").read_text("utf-8")))
    ctx = tls()
    server = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("BACKEND_PORT", "443"))), Handler)
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    PIDFILE.write_text(str(os.getpid()))
    print(f"backend stand-in on https://127.0.0.1:{server.server_address[1]} for {GW} and {WX}", flush=True)
    try:
        server.serve_forever()
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        server.server_close()
        PIDFILE.unlink(missing_ok=True)
        print("backend stand-in stopped", flush=True)

if __name__ == "__main__":
    main()
