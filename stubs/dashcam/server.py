#!/usr/bin/env python3
"""Stand-in for the dashcam on the phone's Wi-Fi (a device that can't be had here): plain, but it keeps
its state and answers from it.

- HTTP on port 80: /cgi-bin/Config.cgi?action=get&property=K (lines K=value), action=set&property=K
  (Camera.Recording.Start/Stop, Camera.Take.Photo: "OK" or "FAIL"), action=upgrade (the app's apk, from
  DASHCAM_APK, for the device's app version DASHCAM_APP_VERSION).
- WebSocket on port 8129: /control (JSON, the "action" and the "f" styles), /webcam_preview (one JPEG a
  message) and /webcam_preview_high (int32 seek cookie, then "GVID"+JPEG or "GGPS"+16-byte record).
  Text to the phone is a 4-character tag, then name:value pairs or JSON (ADAS).
- TCP on port 8130: the remote voice recogniser (blocks of KEY:value lines ended by an empty line; it finds the places
  that the orders name).
The device records all the time (a timeline of frames from stubs/dashcam/frames, 5 a second); its SD card,
photos, recording, volume, GPS switch, SIM lock and ADAS settings are its state. Log lines go to stdout.
"""
import base64, hashlib, json, os, socket, struct, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
FPS = 5
CAMERAS = ['F', 'B']
FRAMES = {c: [open(os.path.join(HERE, 'frames', '%s%d.jpg' % (c, i)), 'rb').read() for i in range(10)] for c in CAMERAS}
BOOT = time.time()
lock = threading.RLock()
state = {
    'serial': 'DC20260001', 'version': 'DC-1.0.3', 'app_version': int(os.environ.get('DASHCAM_APP_VERSION', '1')),
    'sd': os.environ.get('DASHCAM_SD', '1') == '1', 'recording': True, 'photos': [], 'volume': 50,
    'gps': True, 'sim_locked': False, 'adas': {'adas_calibration': False, 'adas_config_x': 640, 'adas_config_y': 400},
    'gsensor_test': False, 'mic_tests': 0,
}


def log(*a):
    print(time.strftime('%H:%M:%S'), *a, flush=True)


def now_frame():
    """Index of the newest recorded frame (the live one)."""
    return int((time.time() - BOOT) * FPS)


def frame(cam, index):
    return FRAMES[cam][(index // FPS) % 10]


def cgi_value(key):
    with lock:
        return {'Dvr.Sdcard.Status.Mount': str(state['sd']).lower(), 'Camera.Recording.Status': str(state['recording']).lower(),
                'Carcontrol.Status.Version': str(state['app_version'])}.get(key)


def cgi_set(key):
    with lock:
        if key == 'Camera.Take.Photo' and state['sd']:
            state['photos'].append('P%s.jpg' % time.strftime('%Y%m%d%H%M%S'))
            log('photo taken:', state['photos'][-1])
            return True
        if key in ('Camera.Recording.Start', 'Camera.Recording.Stop') and state['sd']:
            state['recording'] = key.endswith('Start')
            return True
        if key == 'Setting.Status.Volume':
            return True
    return False


class Http(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlparse(self.path)
        q = parse_qs(u.query)
        if u.path != '/cgi-bin/Config.cgi':
            return self.answer(404, b'not found')
        action = q.get('action', [''])[0]
        if action == 'get':
            lines = ['%s=%s' % (k, cgi_value(k)) for k in q.get('property', []) if cgi_value(k) is not None]
            return self.answer(200, '\n'.join(lines).encode())
        if action == 'set':
            return self.answer(200, b'OK' if all(cgi_set(k) for k in q.get('property', [])) else b'FAIL')
        if action == 'upgrade' and os.path.exists(os.environ.get('DASHCAM_APK', '')):
            return self.answer(200, open(os.environ['DASHCAM_APK'], 'rb').read(), 'application/vnd.android.package-archive')
        return self.answer(400, b'FAIL')

    def answer(self, code, body, ctype='text/plain'):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *a):
        log('http', fmt % a)


class Ws:
    """One WebSocket connection (RFC 6455, server side)."""

    def __init__(self, conn):
        self.conn, self.wlock, self.open = conn, threading.Lock(), True
        f = conn.makefile('rb')
        self.rfile = f
        req = f.readline().decode().split()
        self.path = req[1] if len(req) > 1 else '/'
        headers = {}
        for line in iter(f.readline, b'\r\n'):
            if not line:
                break
            k, _, v = line.decode().partition(':')
            headers[k.strip().lower()] = v.strip()
        accept = base64.b64encode(hashlib.sha1((headers.get('sec-websocket-key', '') + '258EAFA5-E914-47DA-95CA-C5AB0DC85B11').encode()).digest())
        conn.sendall(b'HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ' + accept + b'\r\n\r\n')

    def recv(self):
        """Returns (opcode, payload) of the next data frame, or None when closed."""
        while True:
            h = self.rfile.read(2)
            if len(h) < 2:
                return None
            op, n = h[0] & 0x0F, h[1] & 0x7F
            if n == 126:
                n = struct.unpack('>H', self.rfile.read(2))[0]
            elif n == 127:
                n = struct.unpack('>Q', self.rfile.read(8))[0]
            mask = self.rfile.read(4) if h[1] & 0x80 else b'\0\0\0\0'
            data = bytes(b ^ mask[i % 4] for i, b in enumerate(self.rfile.read(n)))
            if op == 8:
                self.send(data[:2], 8)
                return None
            if op == 9:
                self.send(data, 10)
            elif op in (1, 2):
                return op, data

    def send(self, data, op=None):
        if isinstance(data, str):
            data, op = data.encode(), op or 1
        op = op or 2
        n = len(data)
        head = bytes([0x80 | op]) + (bytes([n]) if n < 126 else bytes([126]) + struct.pack('>H', n) if n < 65536 else bytes([127]) + struct.pack('>Q', n))
        try:
            with self.wlock:
                self.conn.sendall(head + data)
        except OSError:
            self.open = False


def control(ws):
    ws.send(json.dumps({'f': 'serialno', 'sn': state['serial']}))
    while True:
        m = ws.recv()
        if m is None:
            return
        msg = json.loads(m[1].decode())
        log('control <', msg)
        for reply in control_answer(msg):
            ws.send(json.dumps(reply))


def control_answer(msg):
    if msg.get('action') == 'get':
        return [{'action': 'get', 'list': {k: cgi_value(k) == 'true' for k in msg['list']}}]
    if msg.get('action') == 'set':
        out = {}
        for k, v in msg['list'].items():
            out[k] = cgi_set(k)
            if k == 'Setting.Status.Volume':
                state['volume'] = int(v)
                out[k] = state['volume']
        return [{'action': 'set', 'list': out}]
    if msg.get('action') == 'self_test':
        return self_test(msg['item'])
    if msg.get('f') == 'get':
        return [item(w) for w in msg['what'] + ['record', 'satellites']]
    if msg.get('f') == 'set':
        with lock:
            if 'generic' in msg:
                state['gps'] = bool(msg['generic'].get('gps_enable'))
                return [{'f': 'dvrgps', 'value': state['gps']}, item('satellites')]
            state['adas'].update(msg.get('adas', {}))
            return [{'f': 'adas', 'key': k, 'value': bool(v)} for k, v in msg.get('adas', {}).items()]
    return []


def self_test(what):
    with lock:
        if what == 'mic':
            state['mic_tests'] += 1
            return [{'action': 'self_test', 'item': 'mic', 'volume': state['volume']}]
        if what == 'sim_lock':
            state['sim_locked'] = not state['sim_locked']
            return [item('mobile')]
        state['gsensor_test'] = what == 'gsensor'
        t = time.time() - BOOT
        return [{'f': 'gsensor', 'type': k, 'x': 0.1 * k, 'y': 9.8, 'z': round(t % 1, 2), 'ret': True} for k in range(3)] if state['gsensor_test'] else []


def item(what):
    up = int(time.time() - BOOT)
    with lock:
        if what == 'cpuinfo':
            return {'f': 'cpuinfo', 'temp': 45.0 + up % 5, 'ptemp': 40.0, 'core': 4, 'freq': 1200, 'full': False, 'acc': True}
        if what == 'mobile':
            return {'f': 'mobile', 'imei': '865000000000001', 'iccid': '89860000000000000001', 'sn': state['serial'], 'inited': True,
                    'level': -75, 'premit': True, 'adjust': False, 'appusage': 3, 'netusage': 1024 * up, 'registered': not state['sim_locked'],
                    'registerfail': 'SIM locked' if state['sim_locked'] else ''}
        if what == 'bondlist':
            return {'f': 'bondlist', 'sn': state['serial'], 'cloudid': 1001, 'users': []}
        if what == 'record':
            return {'f': 'record', 'recording': state['recording'], 'cameras': len(CAMERAS), 'seconds': up if state['recording'] else 0}
        if what == 'satellites':
            n = 8 if state['gps'] else 0
            gsv = '$GPGSV,2,1,%d,01,40,083,41,02,17,308,38,03,07,344,35,04,22,228,30*7A' % n
            return {'f': 'satellites', 'status': state['gps'], 'total': n, 'utc': int(time.time() * 1000), 'nmea': gsv if n else ''}
    return {'f': what}


def preview(ws, high):
    """Streams the chosen camera live, or the recorded timeline, as the phone's seek commands ask."""
    s = {'cookie': 0, 'mode': 1, 'cam': 'F', 'pos': now_frame(), 'start': now_frame(), 'speed': 1}
    ws.send('STAT' + 'cameraNum:%d,' % len(CAMERAS) + ','.join('cameraDir:' + c for c in CAMERAS) + ',cameraWidth:160,cameraHeight:90')
    threading.Thread(target=stream, args=(ws, s, high), daemon=True).start()
    while True:
        m = ws.recv()
        if m is None:
            ws.open = False
            return
        text = m[1].decode()
        log('preview <', text)
        cmd = dict(p.split(':', 1) for p in text.strip('{}').replace(' ', '').split(',') if ':' in p)
        with lock:
            s['cookie'] = int(cmd.get('seekcookie', s['cookie']))
            mode = int(cmd.get('seekmode', 1))
            s['cam'] = cmd.get('cameraDir', s['cam'])
            live = now_frame()
            if mode != 1 and not state['sd']:
                ws.send('STAT' + 'seekmode:1,seekError:1')
                continue
            if 'seekInumber' in cmd:  # frames the phone has shown since the last command began
                s['pos'] = s['start'] + int(cmd['seekInumber']) * s['speed']
            if mode == 3 and 'seekpercent' in cmd:
                s['pos'] = live * int(cmd['seekpercent']) // 100
            if mode == 4:
                s['pos'] = (live if s['mode'] == 1 else 0) + int(cmd.get('seekoffset', 0)) * FPS // 1000
            s['speed'] = int(cmd.get('seekspeed', 1)) if mode == 2 else 1
            s['mode'] = mode
            s['pos'] = s['start'] = max(0, min(s['pos'], live))
        ws.send('STAT' + 'seekmode:%d,cameraCur:%s' % (mode, s['cam']))


def stream(ws, s, high):
    n = 0
    while ws.open:
        with lock:
            if s['mode'] == 1:
                s['pos'] = now_frame()
            pos, cam, cookie = s['pos'], s['cam'], s['cookie']
            if s['mode'] != 1:
                s['pos'] = max(0, min(s['pos'] + s['speed'], now_frame()))
            adas = state['adas']
        jpeg = frame(cam, pos)
        if high:
            ws.send(struct.pack('>i', cookie) + b'GVID' + jpeg)
            if n % FPS == 0:
                gps = struct.pack('>iiiI', int(time.time()), 31230000 + pos, 121470000 + pos, (3 << 30) | (90 << 7) | 60)
                ws.send(struct.pack('>i', cookie) + b'GGPS' + gps)
                ws.send('ADAS' + json.dumps({'f': 'adasinfo', 'adasinfo': {  # in a 1280x720 picture
                    'config': {'x': adas['adas_config_x'], 'y': adas['adas_config_y'], 'cr': 1},
                    'ldw': {'lcr': 1, 'rcr': 1, 'st': int(pos % 50 < 5), 'l0x': 320, 'l0y': 720, 'l1x': 560, 'l1y': 400, 'r0x': 960, 'r0y': 720, 'r1x': 720, 'r1y': 400},
                    'fcw': {'fcws': 0, 'fcwn': 1, 'fcwy': 400, 'fcwh': 160, 'carinfo': [{'dis': 12 + pos % 5, 'x': 560, 'y': 400, 'w': 160, 'h': 160}]}}}))
        else:
            ws.send(jpeg)
        n += 1
        time.sleep(1.0 / FPS)


PLACES = json.load(open(os.path.join(HERE, '..', 'src', 'main', 'resources', 'com', 'baidu', 'mapapi', 'search', 'core', 'places.json'), encoding='utf-8'))


def voice(conn):
    """The remote voice recogniser. An order that isn't the last is what the user says: it looks the words up in the
    places the map stand-in knows and gives the matches as results (title, subTitle, city, district, pt lines, \\r apart),
    or a tip to say it again. The last order picks result RET: a tip names it, or says it was cancelled, then QUIT."""
    def block(**kv):
        conn.sendall((''.join('%s:%s\n' % kv_ for kv_ in kv.items()) + '\n').encode())
    f = conn.makefile('rb')
    block(REQ='START', TIPS='请说出目的地')
    found = []
    while True:
        lines = []
        for line in iter(f.readline, b''):
            if line.strip() == b'':
                break
            lines.append(line.decode().strip())
        if not lines:
            return
        order = dict(l.split(':', 1) for l in lines if ':' in l)
        log('voice <', order)
        words, ret = order.get('ORDER', ''), int(order.get('RET', '-1') or -1)
        if order.get('ISLAST') == 'true':
            block(TIPS='正在导航到' + found[ret]['name'] if 0 <= ret < len(found) else '已取消')
            block(REQ='QUIT')
            return
        block(REQ='BEGIN')
        block(REQ='PROGRESS_SHOW')
        found = [p for p in PLACES if words and any(words in p[k] for k in ('name', 'address', 'city', 'district'))]
        block(REQ='END')
        block(REQ='PROGRESS_UNSHOW')
        if not found:
            block(TIPS='没有找到“%s”，请再说一次' % words)
            continue
        items = {'ITEM%d' % n: '\r'.join(['title:' + p['name'], 'subTitle:' + p['address'], 'city:' + p['city'],
                                          'district:' + p['district'], 'pt:%s,%s' % (p['lat'], p['lng'])]) for n, p in enumerate(found)}
        block(RESULT=str(len(found)), **items)


def serve_ws(conn):
    try:
        ws = Ws(conn)
        log('ws', ws.path)
        if ws.path.startswith('/control'):
            control(ws)
        elif ws.path.startswith('/webcam_preview'):
            preview(ws, ws.path.startswith('/webcam_preview_high'))
    except (OSError, ValueError) as e:
        log('ws error', e)
    finally:
        conn.close()


def listen(port, handler):
    srv = socket.socket()
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(('0.0.0.0', port))
    srv.listen(8)
    def loop():
        while True:
            c, _ = srv.accept()
            threading.Thread(target=handler, args=(c,), daemon=True).start()
    threading.Thread(target=loop, daemon=True).start()


if __name__ == '__main__':
    listen(8129, serve_ws)
    listen(8130, voice)
    log('dashcam stand-in', state['serial'], 'on :80, :8129, :8130')
    ThreadingHTTPServer(('127.0.0.1', 80), Http).serve_forever()  # the gateway's address; others serve port 80 too
