#!/usr/bin/env python3
"""Stand-in for the online upgrade server (http://dl.upgrade.example, a placeholder host). Python 3 stdlib only.
- GET /upgrade/CarControl.txt?<time> -> {name, versionname, versioncode, url, changelog} of the newest version.
- GET /upgrade/CarAssist.apk -> that version's APK: made with aapt (the app's package at that version) and signed
  with the release key stubs/target/upgrade/release.p12 (made by the build, with the installed version's APK beside it,
  from which the host gives the app on the phone its signer). With the "bad" switch on, one byte of the APK's manifest
  is changed, as in a damaged download: it no longer matches its signature.
- GET /stub/publish?versionname=&versioncode=&changelog= publishes a newer version; /stub/bad?on=1|0; /stub/state.
  At start the newest is the installed 1.4.0 (140): no upgrade. UPGRADE_BAD=1 starts with the switch on.
Plain HTTP on 127.0.0.5:80 (UPGRADE_ADDR changes it).
"""
import io, json, os, subprocess, sys, tempfile, threading, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

KEY = Path(__file__).resolve().parent.parent / "target" / "upgrade" / "release.p12"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
STATE = {"versionname": "1.4.0", "versioncode": 140, "changelog": "", "bad": os.environ.get("UPGRADE_BAD") == "1"}
APK = {}
LOCK = threading.Lock()


def release_key():
    if not KEY.exists():
        KEY.parent.mkdir(parents=True, exist_ok=True)
        subprocess.run(["keytool", "-genkeypair", "-keystore", str(KEY), "-storetype", "PKCS12", "-storepass", "changeit",
                        "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=CarAssist release"], check=True, capture_output=True)


def apk(name, code):
    """The app's package at that version, signed with the release key (made once per version)."""
    if (name, code) not in APK:
        with tempfile.TemporaryDirectory() as d:
            (Path(d) / "AndroidManifest.xml").write_text(
                '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.mibevel.rearviewmirror"'
                f' android:versionCode="{code}" android:versionName="{name}"><uses-sdk android:minSdkVersion="21"/>'
                '<application android:label="CarAssist"/></manifest>')
            out = Path(d) / "CarAssist.apk"
            subprocess.run(["aapt", "package", "-M", f"{d}/AndroidManifest.xml", "-I", FRAMEWORK, "-F", str(out)],
                           check=True, capture_output=True)
            subprocess.run(["jarsigner", "-keystore", str(KEY), "-storepass", "changeit", str(out), "release"],
                           check=True, capture_output=True)
            APK[name, code] = out.read_bytes()
    return APK[name, code]


def damaged(data):
    """The APK with one byte of its manifest changed, so that it no longer matches its signature."""
    out = io.BytesIO()
    with zipfile.ZipFile(io.BytesIO(data)) as src, zipfile.ZipFile(out, "w") as z:
        for e in src.infolist():
            body = src.read(e)
            z.writestr(e, body[:-1] + bytes([body[-1] ^ 1]) if e.filename == "AndroidManifest.xml" else body)
    return out.getvalue()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        with LOCK:
            if url.path == "/upgrade/CarAssist.apk":
                data = apk(STATE["versionname"], STATE["versioncode"])
                return self.reply(damaged(data) if STATE["bad"] else data, "application/vnd.android.package-archive")
            if url.path == "/upgrade/CarControl.txt":
                out = {"name": "CarAssist.apk", "versionname": STATE["versionname"], "versioncode": STATE["versioncode"],
                       "url": "http://dl.upgrade.example/upgrade/CarAssist.apk", "changelog": STATE["changelog"]}
            elif url.path == "/stub/publish" and q.get("versioncode", "").isdigit():
                STATE.update(versionname=q.get("versionname", ""), versioncode=int(q["versioncode"]),
                             changelog=q.get("changelog", "Faster cloud login. Fixes the track page."))
                out = STATE
            elif url.path == "/stub/bad":
                STATE["bad"] = q.get("on") == "1"
                out = STATE
            elif url.path == "/stub/state":
                out = STATE
            else:
                self.send_error(404)
                return
        self.reply(json.dumps(out).encode(), "application/json")

    def reply(self, body, ctype):
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        print(f"{self.command} {self.path} -> {args[1]}", flush=True)


if __name__ == "__main__":
    release_key()
    if sys.argv[1:] == ["key"]:  # the build: the key, and the installed version's APK signed with it (the host reads its signer)
        (KEY.parent / "CarAssist.apk").write_bytes(apk(STATE["versionname"], STATE["versioncode"]))
        sys.exit()
    server = ThreadingHTTPServer((os.environ.get("UPGRADE_ADDR", "127.0.0.5"), 80), Handler)
    print(f"upgrade stand-in on http://dl.upgrade.example ({server.server_address[0]}:80)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
