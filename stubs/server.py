#!/usr/bin/env python3
# Stand-in for the app's servers (api, calls, topup, voice-api, voice-app, portal, chat, api.status-service .example): one HTTPS server, in-memory state.
# Dispatches by Host header and path; endpoints under /test/ exist only for tests (any host).
# Usage: python3 server.py --cert CERT --key KEY [--host 127.0.0.1] [--port 443] [--ready FILE]
import argparse, base64, datetime, hashlib, html, json, re, secrets, ssl, struct, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STATUS_SECRET = "YOUR_STATUS_API_SECRET"  # the key StatusManager signs its batch requests with
SIP_HOST, SIP_PORT = "sip.example", "5060"
ALIVE_URL = "https://api.example/api/get_sipalive"
AUDIO_LIMITS = {"self-intro": (15, 30), "mood-stories": (120, 900)}  # seconds, as the app records
SEED_OPS = {"80861001": True, "80861002": True, "80861003": False}  # op number -> enabled
EXT_TYPES = {".m4a": "audio/mp4", ".mp4": "audio/mp4", ".aac": "audio/aac", ".mp3": "audio/mpeg",
             ".3gp": "audio/3gpp", ".wav": "audio/wav"}

def now():
    return datetime.datetime.now()

def stamp(t=None):
    return (t or now()).strftime("%Y-%m-%d %H:%M:%S")

def fmt_duration(sec):
    return "%d分%d秒" % (sec // 60, sec % 60)

def silent_wav(seconds=0.5, rate=8000):
    data = b"\x00\x00" * int(seconds * rate)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16) + b"data" + struct.pack("<I", len(data)) + data)

class State:
    def __init__(self):
        self.users = {}          # user id (int) -> user dict
        self.by_device = {}      # device id -> user id
        self.next_uid = 100001
        self.ops = {n: {"enabled": e, "sip_password": secrets.token_hex(6)} for n, e in SEED_OPS.items()}
        self.records = {}        # ("user", uid) or ("op", number) -> call records, newest first
        self.next_record = 1
        self.statuses = {}       # opid -> {"op_stat": "Y"/"N", "connect_stat": "Y"/"N"}
        self.status_error = None # a test's error message for every status batch reply
        self.sip_online = set()  # SIP accounts the alive check reports online
        self.schedules = {}      # op number -> {date: "user"/"admin"}
        self.announcements = []  # {"id", "title", "content", "created_at"}
        self.read_upto = {}      # user id -> last announcement id seen on the page
        self.voice_messages = []
        self.next_vm = 1
        self.recordings = {}     # (kind, op number) -> uploaded self-intro / mood story
        self.referrals = {}      # user id -> referral code
        self.orders = []         # top-up orders; the billing stand-in leaves them unpaid

STATE = State()
LOCK = threading.Lock()

def ok(data=None):
    return {"status": "success", "data": data if data is not None else {}}

def err(message):
    return {"status": "error", "message": message}

def page(title, body, code=200):
    doc = ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body><h1>%s</h1>%s</body></html>"
           % (html.escape(title), html.escape(title), body))
    return code, "text/html; charset=utf-8", doc.encode("utf-8")

def find_user(uid):
    try:
        return STATE.users.get(int(str(uid).strip()))
    except (TypeError, ValueError):
        return None

def user_json(u):
    # The login answer: Gson fills bean.UserInfo from these field names.
    return {"userId": str(u["id"]), "score": u["score"], "sip_account": u["sip_account"], "sip_pass": u["sip_pass"],
            "sip_host": SIP_HOST, "sip_port": SIP_PORT, "sip_alive_url": ALIVE_URL}

def op_error(number):
    op = STATE.ops.get(str(number or "").strip())
    return "OP編號不存在" if op is None else None if op["enabled"] else "OP編號未啟用"

def op_of(fields):
    return str(fields.get("op_number") or "").strip()

# ---- api.example / topup.example: users, scores, top-up ----

def login(req, m, q):
    device = str(req.json().get("user_id") or "").strip()
    if not device:
        return 400, err("缺少 user_id")
    uid = STATE.by_device.get(device)
    if uid is None:
        uid = STATE.next_uid
        STATE.next_uid += 1
        STATE.users[uid] = {"id": uid, "device": device, "score": 0, "show_page5": False,
                            "sip_account": str(uid), "sip_pass": secrets.token_hex(8)}
        STATE.by_device[device] = uid
    return user_json(STATE.users[uid])

def score(req, m, q):
    u = find_user(req.json().get("user_id"))
    if u is None:
        return err("用户不存在")
    return ok({"user_id": str(u["id"]), "current_score": u["score"], "score": u["score"], "show_page5": u["show_page5"]})

def transfer_score(req, m, q):
    b = req.json()
    src, dst = find_user(b.get("source_user_id")), find_user(b.get("target_user_id"))
    amount = b.get("score")
    if src is None:
        return err("用户不存在")
    if dst is None:
        return err("目标用户不存在")
    if src is dst:
        return err("不能转给自己")
    if not isinstance(amount, int) or isinstance(amount, bool) or amount <= 0:
        return err("积分必须为正整数")
    if amount > src["score"]:
        return err("积分不足")
    src["score"] -= amount
    dst["score"] += amount
    return ok({"source_user_id": str(src["id"]), "target_user_id": str(dst["id"]), "score": amount,
               "current_score": src["score"]})

def sip_alive(req, m, q):
    sipid = str(req.json().get("sipid") or "")
    return 200, "text/plain; charset=utf-8", (b"1" if sipid in STATE.sip_online else b"0")

def web_topup(req, m, q):
    u = find_user(q.get("android_user_id"))
    if u is None:
        return page("Top-up", "<p id='error'>user not found</p>", 404)
    return page("Top-up", (
        "<p>ID: <span id='user_id'>%d</span></p><p>Score: <span id='score'>%d</span></p>"
        "<form method='post' action='/web-topup/pay'><input type='hidden' name='android_user_id' value='%d'>"
        "<input type='number' name='amount' value='600'><button type='submit'>Pay</button></form>")
        % (u["id"], u["score"], u["id"]))

def web_topup_pay(req, m, q):
    f = req.form()
    u = find_user(f.get("android_user_id"))
    if u is None:
        return page("Top-up", "<p id='error'>user not found</p>", 404)
    order = {"id": len(STATE.orders) + 1, "user_id": u["id"], "amount": f.get("amount", ""), "status": "unpaid",
             "created_at": stamp()}
    STATE.orders.append(order)
    # No payment provider stands behind this page: the order stays unpaid and no score is credited.
    return page("Top-up", "<p>Order <span id='order_id'>%d</span>: <span id='status'>unpaid</span></p>" % order["id"])

def unread_count(req, m, q):
    u = find_user(q.get("user_id"))
    if u is None:
        return err("用户不存在")
    seen = STATE.read_upto.get(u["id"], 0)
    return ok({"unread_count": sum(1 for a in STATE.announcements if a["id"] > seen)})

def announcements_page(req, m, q):
    u = find_user(q.get("user_id"))
    if u is None:
        return page("Announcements", "<p id='error'>user not found</p>", 404)
    if STATE.announcements:
        STATE.read_upto[u["id"]] = STATE.announcements[-1]["id"]
    items = "".join("<li id='a%d'><b>%s</b> <i>%s</i><p>%s</p></li>" % (
        a["id"], html.escape(a["title"]), a["created_at"], html.escape(a["content"]))
        for a in reversed(STATE.announcements))
    return page("Announcements", "<ul>%s</ul>" % items if items else "<p id='empty'>none</p>")

def referral_code(req, m, q):
    b = req.json()
    u = find_user(b.get("user_id"))
    code = str(b.get("referral_code") or "").strip()
    if u is None:
        return err("用户不存在")
    if not code:
        return err("推荐码不能为空")
    STATE.referrals[u["id"]] = code
    return ok({"user_id": str(u["id"]), "referral_code": code})

# ---- OP: SIP info, schedule ----

def get_sip_info(req, m, q):
    number = op_of(req.json())
    e = op_error(number)
    if e:
        return err(e)
    return ok({"op_number": number, "sip_account": number, "sip_password": STATE.ops[number]["sip_password"],
               "host": "%s:%s" % (SIP_HOST, SIP_PORT)})

def schedule_entries(number, month):
    today = now().strftime("%Y-%m-%d")
    days = STATE.schedules.get(number, {})
    return [{"date": d, "is_day_off": 1, "is_locked": d < today, "source": days[d]}
            for d in sorted(days) if d.startswith(month + "-")]

def schedule_get(req, m, q):
    number, month = q.get("op_number", "").strip(), q.get("month", "")
    e = op_error(number) or (None if re.fullmatch(r"\d{4}-\d{2}", month) else "月份格式錯誤")
    if e:
        return err(e)
    return ok({"op_number": number, "month": month, "dates": schedule_entries(number, month)})

def schedule_post(req, m, q):
    b = req.json()
    number, month = op_of(b), str(b.get("month") or "")
    dates, removes = b.get("dates") or [], b.get("remove_dates") or []
    e = op_error(number) or (None if re.fullmatch(r"\d{4}-\d{2}", month) else "月份格式錯誤")
    if not e and not all(isinstance(d, str) and re.fullmatch(re.escape(month) + r"-\d{2}", d) for d in dates + removes):
        e = "日期不屬於該月份"
    if not e and len(set(dates)) > 6:
        e = "休假日不可超過6天"
    if e:
        return err(e)
    today = now().strftime("%Y-%m-%d")
    days = STATE.schedules.setdefault(number, {})
    # Past days are locked: they stay as they are whatever the request says.
    for d in [d for d in days if d.startswith(month + "-") and d >= today]:
        if (days[d] == "user" and d not in dates) or (days[d] == "admin" and d in removes):
            del days[d]
    for d in dates:  # an admin day picked again by the user becomes the user's own
        if d >= today:
            days[d] = "user"
    return ok({"op_number": number, "month": month, "dates": schedule_entries(number, month)})

# ---- calls.example: call records ----

def records_page(key, page_no, q):
    rows = STATE.records.get(key, [])
    limit = max(1, min(200, int(q.get("limit", "50") or 50)))
    pages = (len(rows) + limit - 1) // limit
    # total_pages is the zero-based index of the last page, as Page2Fragment reads it (it adds 1).
    return {"status": "success", "data": rows[page_no * limit:(page_no + 1) * limit],
            "pagination": {"current_page": page_no, "total_pages": max(0, pages - 1), "limit": limit,
                           "total_records": len(rows)}}

def user_records(req, m, q):
    u = find_user(m.group(1))
    if u is None:
        return err("用户不存在")
    return records_page(("user", u["id"]), int(m.group(2)), q)

def op_records(req, m, q):
    e = op_error(m.group(1))
    if e:
        return err(e)
    return records_page(("op", m.group(1)), int(m.group(2)), q)

def today_stats(req, m, q):
    u = find_user(m.group(1))
    if u is None:
        return err("用户不存在")
    today = now().strftime("%Y-%m-%d")
    rows = [r for r in STATE.records.get(("user", u["id"]), []) if r["calldate"].startswith(today)]
    total = sum(r["billsec"] for r in rows)
    return ok({"user_id": str(u["id"]), "today_calls": len(rows), "today_duration": total,
               "today_duration_formatted": fmt_duration(total)})

# ---- api.status-service.example ----

def status_batch(req, m, q):
    f = req.form()
    raw = f.get("opids", "")
    if STATE.status_error:
        return {"code": 0, "message": STATE.status_error}
    if hashlib.md5((raw + f.get("timestamp", "") + STATUS_SECRET).encode("utf-8")).hexdigest() != f.get("token"):
        return {"code": 0, "message": "token invalid"}
    try:
        opids = [str(o) for o in json.loads(raw)]
    except (ValueError, TypeError):
        return {"code": 0, "message": "opids invalid"}
    data = []
    for o in opids:
        s = STATE.statuses.get(o, {})
        data.append({"opid": o, "op_stat": s.get("op_stat", "N"), "connect_stat": s.get("connect_stat", "N")})
    return {"code": 1, "data": data}

# ---- voice-app.example: voice messages ----

def vm_for(number):
    return [v for v in STATE.voice_messages if v["op_number"] == number]

def vm_list(req, m, q):
    number = op_of(req.json())
    e = op_error(number)
    if e:
        return err(e)
    rows = [{"id": v["id"], "left_at": v["left_at"], "caller_display": v["caller_display"],
             "duration_sec": v["duration_sec"], "reply_status": "replied" if v["reply"] else "pending",
             "can_reply": v["reply"] is None} for v in reversed(vm_for(number))]
    return ok({"op_number": number, "messages": rows})

def vm_find(number, message_id):
    for v in vm_for(str(number or "").strip()):
        if str(v["id"]) == str(message_id):
            return v
    return None

def vm_audio(req, m, q):
    b = req.json()
    v = vm_find(b.get("op_number"), b.get("message_id"))
    if v is None:
        return 404, err("留言不存在")
    return 200, v["content_type"], v["audio"]

def vm_reply(req, m, q):
    f = req.multipart()
    v = vm_find(f.get("op_number"), f.get("message_id"))
    audio = f.get("audio")
    if v is None:
        return err("留言不存在")
    if v["reply"] is not None:
        return err("已回覆")
    if not isinstance(audio, tuple) or not audio[0]:
        return err("缺少錄音")
    v["reply"] = {"audio": audio[0], "content_type": audio[1], "user_id": f.get("user_id", ""),
                  "duration_sec": int(f.get("duration_sec") or 0), "replied_at": stamp()}
    return ok({"message_id": v["id"], "reply_status": "replied"})

# ---- voice-api.example: self-intro and mood stories ----

def rec_info(req, m, q):
    number = op_of(req.json())
    e = op_error(number)
    if e:
        return err(e)
    r = STATE.recordings.get((m.group(1), number))
    return ok({"op_number": number, "can_replay": r is not None, "display_status": "recorded" if r else "not_recorded",
               "duration_sec": r["duration_sec"] if r else 0, "uploaded_at": r["uploaded_at"] if r else ""})

def rec_audio(req, m, q):
    r = STATE.recordings.get((m.group(1), op_of(req.json())))
    if r is None:
        return 404, err("尚未上傳")
    return 200, r["content_type"], r["audio"]

def rec_upload(req, m, q):
    f = req.multipart()
    number, audio = op_of(f), f.get("audio")
    lo, hi = AUDIO_LIMITS[m.group(1)]
    e = op_error(number)
    if e:
        return err(e)
    if not isinstance(audio, tuple) or not audio[0]:
        return err("缺少錄音")
    sec = int(f.get("duration_sec") or 0) if str(f.get("duration_sec") or "0").isdigit() else 0
    if not lo <= sec <= hi:
        return err("錄音長度須為 %d 至 %d 秒" % (lo, hi))
    STATE.recordings[(m.group(1), number)] = {"audio": audio[0], "content_type": audio[1], "duration_sec": sec,
                                              "user_id": f.get("user_id", ""), "uploaded_at": stamp()}
    return ok({"op_number": number, "duration_sec": sec})

# ---- portal.example / chat.example pages ----

def op_page(kind):
    def handler(req, m, q):
        number = q.get("op_number", "").strip()
        e = op_error(number)
        if e:
            return page("OP", "<p id='error'>%s</p>" % html.escape(e), 404)
        rows = STATE.records.get(("op", number), [])
        if kind == "realtime":
            s = STATE.statuses.get(number, {})
            state = "in_call" if s.get("connect_stat") == "Y" else "online" if s.get("op_stat") == "Y" else "offline"
            body = "<p>OP <span id='op'>%s</span>: <span id='state'>%s</span></p>" % (number, state)
        else:
            body = ("<p>OP <span id='op'>%s</span>: <span id='calls'>%d</span> calls, <span id='seconds'>%d</span> s</p>"
                    % (number, len(rows), sum(r["billsec"] for r in rows)))
        return page("OP " + kind, body)
    return handler

def static_page(title, text):
    return lambda req, m, q: page(title, "<p>%s</p>" % html.escape(text))

# ---- test-only endpoints (any host) ----

def t_reset(req, m, q):
    global STATE
    STATE = State()
    return ok()

def t_credit(req, m, q):
    b = req.json()
    u, amount = find_user(b.get("user_id")), b.get("amount")
    if u is None or not isinstance(amount, int) or amount <= 0:
        return 400, err("user_id or amount invalid")
    u["score"] += amount
    return ok({"user_id": str(u["id"]), "score": u["score"]})

def t_user(req, m, q):
    b = req.json()
    u = find_user(b.get("user_id"))
    if u is None:
        return 400, err("user not found")
    if "show_page5" in b:
        u["show_page5"] = bool(b["show_page5"])
    return ok(dict(user_json(u), show_page5=u["show_page5"]))

def t_op(req, m, q):
    b = req.json()
    number = op_of(b)
    if not number:
        return 400, err("op_number missing")
    op = STATE.ops.setdefault(number, {"enabled": True, "sip_password": secrets.token_hex(6)})
    op["enabled"] = bool(b.get("enabled", True))
    return ok({"op_number": number, "enabled": op["enabled"]})

def t_status(req, m, q):
    b = req.json()
    if "error" in b:
        STATE.status_error = b["error"]
        return ok()
    STATE.statuses[str(b["opid"])] = {"op_stat": b.get("op_stat", "N"), "connect_stat": b.get("connect_stat", "N")}
    return ok(STATE.statuses[str(b["opid"])])

def t_sip_alive(req, m, q):
    b = req.json()
    (STATE.sip_online.add if b.get("online", True) else STATE.sip_online.discard)(str(b.get("sipid")))
    return ok()

def t_call_record(req, m, q):
    b = req.json()
    if b.get("op_number"):
        key = ("op", str(b["op_number"]))
    else:
        u = find_user(b.get("user_id"))
        if u is None:
            return 400, err("user not found")
        key = ("user", u["id"])
    sec = int(b.get("billsec", 0))
    rec = {"id": STATE.next_record, "calldate": b.get("calldate") or stamp(), "src": str(b.get("src", "")),
           "dst": str(b.get("dst", "")), "billsec": sec, "duration_formatted": fmt_duration(sec),
           "call_type": b.get("call_type", "outgoing"), "contact_number": str(b.get("contact_number", ""))}
    STATE.next_record += 1
    rows = STATE.records.setdefault(key, [])
    rows.append(rec)
    rows.sort(key=lambda r: (r["calldate"], r["id"]), reverse=True)
    return ok(rec)

def t_announcement(req, m, q):
    b = req.json()
    a = {"id": len(STATE.announcements) + 1, "title": str(b.get("title", "")), "content": str(b.get("content", "")),
         "created_at": stamp()}
    STATE.announcements.append(a)
    return ok(a)

def t_schedule(req, m, q):
    b = req.json()
    STATE.schedules.setdefault(str(b["op_number"]), {})[b["date"]] = b.get("source", "admin")
    return ok()

def t_voice_message(req, m, q):
    b = req.json()
    audio = base64.b64decode(b["audio_base64"]) if b.get("audio_base64") else silent_wav()
    v = {"id": STATE.next_vm, "op_number": str(b.get("op_number", "")), "caller_display": b.get("caller_display", ""),
         "left_at": b.get("left_at") or stamp(), "duration_sec": int(b.get("duration_sec", 1)), "audio": audio,
         "content_type": b.get("content_type", "audio/wav"), "reply": None}
    STATE.next_vm += 1
    STATE.voice_messages.append(v)
    return ok({"id": v["id"]})

def t_blob(req, m, q):
    # GET /test/blob?kind=reply&id=N  or  ?kind=self-intro|mood-stories&op_number=X : the stored upload's bytes
    if q.get("kind") == "reply":
        v = next((v for v in STATE.voice_messages if str(v["id"]) == q.get("id")), None)
        r = v and v["reply"]
    else:
        r = STATE.recordings.get((q.get("kind"), q.get("op_number")))
    if not r:
        return 404, err("not found")
    return 200, r["content_type"], r["audio"]

def t_state(req, m, q):
    def meta(r):
        return r and {k: (len(v) if k == "audio" else v) for k, v in r.items()}
    s = STATE
    return ok({"users": [dict(u, id=str(u["id"])) for u in s.users.values()], "ops": s.ops, "orders": s.orders,
               "referrals": {str(k): v for k, v in s.referrals.items()}, "statuses": s.statuses,
               "sip_online": sorted(s.sip_online), "schedules": s.schedules, "announcements": s.announcements,
               "voice_messages": [dict(v, audio=len(v["audio"]), reply=meta(v["reply"])) for v in s.voice_messages],
               "recordings": {"%s/%s" % k: meta(r) for k, r in s.recordings.items()}})

REC, TOPUP = r"(self-intro|mood-stories)", ("api.example", "topup.example")
ROUTES = [  # (host, tuple of hosts or None for any, method, path regex, handler)
    ("api.example", "POST", r"/user/login", login),
    (TOPUP, "POST", r"/user/score", score),
    ("api.example", "POST", r"/user/transfer-score", transfer_score),
    ("api.example", "POST", r"/api/get_sipalive", sip_alive),
    ("api.example", "POST", r"/api/op/get-sip-info", get_sip_info),
    ("api.example", "GET", r"/api/op/schedule", schedule_get),
    ("api.example", "POST", r"/api/op/schedule", schedule_post),
    ("api.example", "GET", r"/api/announcements/unread-count", unread_count),
    ("api.example", "GET", r"/announcements", announcements_page),
    ("api.example", "POST", r"/api/referral-code", referral_code),
    (TOPUP, "GET", r"/web-topup", web_topup),
    (TOPUP, "POST", r"/web-topup/pay", web_topup_pay),
    ("calls.example", "GET", r"/call-records/user/([^/]+)/page/(\d+)", user_records),
    ("calls.example", "GET", r"/api/op/call-records/([^/]+)/page/(\d+)", op_records),
    ("calls.example", "GET", r"/call-records/stats/today/user/([^/]+)", today_stats),
    ("api.status-service.example", "POST", r"/api/get_op_status_batch\.php", status_batch),
    ("voice-app.example", "POST", r"/api/op/v2/voice-messages", vm_list),
    ("voice-app.example", "POST", r"/api/op/v2/voice-messages/audio", vm_audio),
    ("voice-app.example", "POST", r"/api/op/v2/voice-messages/reply", vm_reply),
    ("voice-api.example", "POST", r"/api/op/v2/" + REC, rec_info),
    ("voice-api.example", "POST", r"/api/op/v2/" + REC + r"/audio", rec_audio),
    ("voice-api.example", "POST", r"/api/op/v2/" + REC + r"/upload", rec_upload),
    ("portal.example", "GET", r"/op/realtime", op_page("realtime")),
    ("portal.example", "GET", r"/op/performance", op_page("performance")),
    ("portal.example", "GET", r"/privacy(?:/en|/zh)?", static_page("Privacy", "Privacy policy")),
    ("chat.example", "GET", r"/contact", static_page("Contact", "Contact us")),
    (None, "POST", r"/test/reset", t_reset),
    (None, "POST", r"/test/credit", t_credit),
    (None, "POST", r"/test/user", t_user),
    (None, "POST", r"/test/op", t_op),
    (None, "POST", r"/test/status", t_status),
    (None, "POST", r"/test/sip-alive", t_sip_alive),
    (None, "POST", r"/test/call-record", t_call_record),
    (None, "POST", r"/test/announcement", t_announcement),
    (None, "POST", r"/test/schedule", t_schedule),
    (None, "POST", r"/test/voice-message", t_voice_message),
    (None, "GET", r"/test/blob", t_blob),
    (None, "GET", r"/test/state", t_state),
]

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def json(self):
        try:
            b = json.loads(self.body.decode("utf-8") or "{}")
        except ValueError:
            b = None
        return b if isinstance(b, dict) else {}

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body.decode("utf-8", "replace")).items()}

    def multipart(self):
        # Text fields -> str; file fields -> (bytes, content type).
        mb = re.search(r'boundary="?([^";]+)"?', self.headers.get("Content-Type", ""))
        fields = {}
        if not mb:
            return fields
        for part in self.body.split(b"--" + mb.group(1).encode())[1:]:
            if part.startswith(b"--"):
                break
            head, _, data = part[2:].partition(b"\r\n\r\n")
            data = data[:-2] if data.endswith(b"\r\n") else data
            head = head.decode("utf-8", "replace")
            name = re.search(r'\bname="([^"]*)"', head)
            filename = re.search(r'filename="([^"]*)"', head)
            ctype = (re.search(r"(?im)^content-type:\s*([^\r\n;]+)", head) or [None, ""])[1].strip()
            if not name:
                continue
            if filename or (ctype and not ctype.startswith("text/")):
                if not ctype.startswith("audio/"):
                    ext = re.search(r"\.[A-Za-z0-9]+$", filename.group(1) if filename else "")
                    ctype = EXT_TYPES.get(ext.group(0).lower() if ext else "", "application/octet-stream")
                fields[name.group(1)] = (data, ctype)
            else:
                fields[name.group(1)] = data.decode("utf-8", "replace")
        return fields

    def dispatch(self, method):
        self.body = self.read_body() if method == "POST" or self.headers.get("Content-Length") else b""
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        result, path_known = None, False  # (code, json) or (code, content type, bytes) or a json dict
        for r_host, r_method, pattern, fn in ROUTES:
            m = re.fullmatch(pattern, url.path)
            if m and (r_host is None or host in ((r_host,) if isinstance(r_host, str) else r_host)):
                path_known = True
                if r_method == method:
                    with LOCK:
                        try:
                            result = fn(self, m, q)
                        except (KeyError, ValueError, TypeError) as e:
                            result = (400, err("bad request: %s" % e))
                    break
        if result is None:
            result = (405, err("method not allowed")) if path_known else (404, err("not found: %s %s%s" % (method, host, url.path)))
        if isinstance(result, dict):
            result = (200, result)
        if len(result) == 2:
            result = (result[0], "application/json; charset=utf-8", json.dumps(result[1], ensure_ascii=False).encode("utf-8"))
        code, ctype, data = result
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--ready")
    a = ap.parse_args()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(a.cert, a.key)
    httpd = ThreadingHTTPServer((a.host, a.port), Handler)
    httpd.daemon_threads = True
    # The handshake runs in each request's thread, so a stalled client cannot block accepting.
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    if a.ready:
        with open(a.ready, "w") as f:
            f.write("%s:%d\n" % (a.host, a.port))
    httpd.serve_forever()

if __name__ == "__main__":
    main()
