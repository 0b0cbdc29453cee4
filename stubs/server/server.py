#!/usr/bin/env python3
"""Stand-in for the app's mail-manager server. This is NOT the real server.

A small development replacement for the HTTP/JSON API that the Android app
(com.prirevo.app) talks to, written only from the app's Retrofit definition
(data/MailApi.kt and the DTO classes beside it). Python 3 standard library only:
users, tokens, IMAP accounts, mails, categories and rules, notifications and
devices live in one SQLite file; mails are imported from real IMAP servers with
imaplib. It never sends e-mail: verification links and password-reset codes are
printed to the log (stderr) instead.

    python3 server.py [--host 127.0.0.1] [--port 8000] [--db mailserver.db]
                      [--token-ttl 604800] [--sync-interval 0]

JSON keys are snake_case (the app's Gson uses LOWER_CASE_WITH_UNDERSCORES);
errors are {"detail": "..."} or, for a missing field, a 422 list of {loc, msg, type}.
"""
import argparse
import email
import email.policy
import email.utils
import hashlib
import hmac
import html
import imaplib
import json
import re
import secrets
import sqlite3
import sys
import threading
import time
import traceback
from contextlib import contextmanager
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

SCHEMA = """
CREATE TABLE IF NOT EXISTS users (
  id INTEGER PRIMARY KEY, full_name TEXT NOT NULL, email TEXT NOT NULL UNIQUE,
  pw_salt TEXT NOT NULL, pw_hash TEXT NOT NULL, verified INTEGER NOT NULL DEFAULT 0,
  verify_token TEXT, reset_code TEXT, reset_expires REAL);
CREATE TABLE IF NOT EXISTS tokens (
  token TEXT PRIMARY KEY, user_id INTEGER NOT NULL REFERENCES users(id) ON DELETE CASCADE,
  expires REAL NOT NULL);
CREATE TABLE IF NOT EXISTS accounts (
  id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL REFERENCES users(id) ON DELETE CASCADE,
  email_address TEXT NOT NULL, display_name TEXT, imap_host TEXT NOT NULL,
  imap_port INTEGER NOT NULL, use_ssl INTEGER NOT NULL, username TEXT NOT NULL,
  auth_type TEXT NOT NULL, secret TEXT NOT NULL, folder TEXT NOT NULL,
  sync_from_date TEXT NOT NULL, last_synced_at TEXT, last_error TEXT,
  is_active INTEGER NOT NULL DEFAULT 1);
CREATE TABLE IF NOT EXISTS categories (
  id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL REFERENCES users(id) ON DELETE CASCADE,
  name TEXT NOT NULL COLLATE NOCASE, color TEXT NOT NULL, notify INTEGER NOT NULL DEFAULT 0,
  UNIQUE (user_id, name));
CREATE TABLE IF NOT EXISTS rules (
  id INTEGER PRIMARY KEY,
  category_id INTEGER NOT NULL REFERENCES categories(id) ON DELETE CASCADE,
  field TEXT NOT NULL, match_type TEXT NOT NULL, pattern TEXT NOT NULL,
  priority INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS emails (
  id INTEGER PRIMARY KEY,
  account_id INTEGER NOT NULL REFERENCES accounts(id) ON DELETE CASCADE,
  uid INTEGER, message_id TEXT, from_name TEXT, from_address TEXT, to_addresses TEXT,
  cc_addresses TEXT, subject TEXT, snippet TEXT, body_text TEXT, body_html TEXT,
  received_at TEXT, has_attachments INTEGER NOT NULL DEFAULT 0,
  is_read INTEGER NOT NULL DEFAULT 0,
  category_id INTEGER REFERENCES categories(id) ON DELETE SET NULL,
  category_locked INTEGER NOT NULL DEFAULT 0);
CREATE INDEX IF NOT EXISTS emails_account_uid ON emails(account_id, uid);
CREATE INDEX IF NOT EXISTS emails_account_msgid ON emails(account_id, message_id);
CREATE TABLE IF NOT EXISTS notifications (
  id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL REFERENCES users(id) ON DELETE CASCADE,
  email_id INTEGER REFERENCES emails(id) ON DELETE SET NULL, title TEXT NOT NULL,
  body TEXT NOT NULL, is_read INTEGER NOT NULL DEFAULT 0, created_at TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS devices (
  token TEXT PRIMARY KEY, user_id INTEGER NOT NULL REFERENCES users(id) ON DELETE CASCADE,
  platform TEXT NOT NULL, updated_at TEXT NOT NULL);
"""

PROVIDERS = [
    {"key": "gmail", "name": "Gmail", "imap_host": "imap.gmail.com", "imap_port": 993,
     "use_ssl": True, "help": "Turn on 2-step verification, then create an app password "
     "(Google account > Security > App passwords) and use it as the password."},
    {"key": "outlook", "name": "Outlook / Office 365", "imap_host": "outlook.office365.com",
     "imap_port": 993, "use_ssl": True, "help": "Use your full address as user name. With "
     "two-step verification on, create an app password in your Microsoft account."},
    {"key": "yahoo", "name": "Yahoo Mail", "imap_host": "imap.mail.yahoo.com",
     "imap_port": 993, "use_ssl": True, "help": "Generate an app password under Account "
     "security > Generate app password and use it instead of your normal password."},
    {"key": "icloud", "name": "iCloud Mail", "imap_host": "imap.mail.me.com",
     "imap_port": 993, "use_ssl": True, "help": "Create an app-specific password at "
     "appleid.apple.com (Sign-In and Security > App-Specific Passwords)."},
    {"key": "other", "name": "Other (IMAP)", "imap_host": "", "imap_port": 993,
     "use_ssl": True, "help": "Enter your provider's IMAP server, port and SSL setting; "
     "they are in your provider's help pages."},
]
RULE_FIELDS = ("from", "to", "subject", "body")
MATCH_TYPES = ("contains", "equals", "starts_with", "ends_with", "regex")
MONTHS = "Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec".split()
EMAIL_RX = re.compile(r"^[^@\s]+@[^@\s]+$")
COLOR_RX = re.compile(r"^#(?:[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$")
MAX_ACCOUNTS, IMAP_TIMEOUT, RESET_CODE_TTL = 5, 30, 3600

CFG = None  # argparse namespace, set in main()
DB = None   # Database, set in main()

def log(*parts):
    print(time.strftime("%Y-%m-%d %H:%M:%S"), *parts, file=sys.stderr, flush=True)

def now_iso():
    return datetime.now(timezone.utc).isoformat(timespec="seconds")

class HTTPError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail

def invalid(loc, msg, kind):
    return HTTPError(422, [{"loc": list(loc), "msg": msg, "type": kind}])

class Database:
    """One shared connection; every use holds the lock, so threads never overlap."""

    def __init__(self, path):
        self.conn = sqlite3.connect(path, check_same_thread=False)
        self.conn.row_factory = sqlite3.Row
        self.conn.execute("PRAGMA foreign_keys = ON")
        self.conn.create_function(
            "icontains", 2, lambda hay, needle: hay is not None and needle.casefold() in hay.casefold(),
            deterministic=True)
        self.conn.executescript(SCHEMA)
        self.lock = threading.RLock()

    @contextmanager
    def tx(self):
        with self.lock:
            try:
                yield self.conn
                self.conn.commit()
            except BaseException:
                self.conn.rollback()
                raise


# ── request helpers ──────────────────────────────────────────────────────────

def field(body, name, kind, required=True, default=None):
    """Reads a body field; a missing/null required one gives the 422 the app can show."""
    value = body.get(name)
    if value is None:
        if required:
            raise invalid(("body", name), "field required", "missing")
        return default
    good = isinstance(value, kind) and not (kind is int and isinstance(value, bool))
    if kind is list and good and not all(isinstance(v, int) and not isinstance(v, bool) for v in value):
        good = False
    if not good:
        names = {str: "string", int: "integer", bool: "boolean", list: "list of integers"}
        raise invalid(("body", name), f"value is not a valid {names[kind]}", "type_error")
    return value

def qparam(req, name, kind, default=None):
    """A query parameter as int or bool ("true"/"false"); absent or empty gives the default."""
    value = req.query.get(name, "").strip().lower()
    if not value:
        return default
    if kind is bool and value in ("true", "1", "false", "0"):
        return value in ("true", "1")
    if kind is int and re.fullmatch(r"-?\d+", value):
        return int(value)
    raise invalid(("query", name), f"value is not a valid {'boolean' if kind is bool else 'integer'}",
                  f"{kind.__name__}_parsing")

BOOL_KEYS = {"use_ssl", "is_active", "has_attachments", "is_read", "category_locked", "notify"}
USER_KEYS = "id full_name email"
ACCOUNT_KEYS = ("id email_address display_name imap_host imap_port use_ssl username auth_type folder "
                "sync_from_date last_synced_at last_error is_active email_count")
SUMMARY_KEYS = ("id account_id account_email from_name from_address subject snippet received_at "
                "has_attachments is_read category_id category_name category_color")
DETAIL_KEYS = ("id account_id account_email from_name from_address to_addresses cc_addresses subject "
               "received_at body_text body_html has_attachments is_read category_id category_name "
               "category_color category_locked")
CATEGORY_KEYS = "id name color notify email_count unread_count"
RULE_KEYS = "id field match_type pattern priority"
NOTIFICATION_KEYS = "id email_id title body is_read created_at"

def pick(row, keys):
    """A JSON object from a row: the named columns, SQLite 0/1 flags as booleans."""
    return {k: bool(row[k]) if k in BOOL_KEYS else row[k] for k in keys.split()}

def placeholders(values):
    return ",".join("?" * len(values))

def hash_password(password, salt=None):
    salt = salt or secrets.token_hex(16)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode(), bytes.fromhex(salt), 200_000)
    return salt, digest.hex()

def check_password(user, password):
    return hmac.compare_digest(hash_password(password, user["pw_salt"])[1], user["pw_hash"])

def norm_email(value):
    return value.strip().lower()

ROUTES = []

def route(method, pattern, auth=True):
    def register_route(fn):
        ROUTES.append((method, re.compile("^/" + pattern + "/?$"), auth, fn))
        return fn
    return register_route

class Request:
    def __init__(self, user, args, query, body, base_url):
        self.user, self.args, self.query, self.body, self.base_url = user, args, query, body, base_url

    @property
    def user_id(self):
        return self.user["id"]


# ── auth ─────────────────────────────────────────────────────────────────────

def print_verification_link(req, addr, token):
    log(f"VERIFY {addr}: {req.base_url}/api/auth/verify?token={token}")

@route("POST", r"api/auth/register", auth=False)
def register(req):
    name = field(req.body, "full_name", str).strip()
    addr = norm_email(field(req.body, "email", str))
    password = field(req.body, "password", str)
    if not name:
        raise HTTPError(400, "Please enter your name.")
    if not EMAIL_RX.match(addr):
        raise HTTPError(400, "Please enter a valid e-mail address.")
    if len(password) < 8:
        raise HTTPError(400, "The password must have at least 8 characters.")
    salt, digest = hash_password(password)
    token = secrets.token_urlsafe(24)
    with DB.tx() as c:
        if c.execute("SELECT 1 FROM users WHERE email = ?", (addr,)).fetchone():
            raise HTTPError(400, "This e-mail is already registered.")
        c.execute("INSERT INTO users (full_name, email, pw_salt, pw_hash, verify_token) "
                  "VALUES (?, ?, ?, ?, ?)", (name, addr, salt, digest, token))
    print_verification_link(req, addr, token)
    return {"message": "Account created. Open the link in the verification e-mail, then log in."}

@route("GET", r"api/auth/verify", auth=False)
def verify(req):
    token = req.query.get("token", "")
    with DB.tx() as c:
        done = token and c.execute("UPDATE users SET verified = 1, verify_token = NULL "
                                   "WHERE verify_token = ?", (token,)).rowcount
    if not done:
        return 400, "<html><body><h3>Invalid or already used verification link.</h3></body></html>"
    return 200, "<html><body><h3>E-mail verified. You can now log in in the app.</h3></body></html>"

@route("POST", r"api/auth/login", auth=False)
def login(req):
    addr = norm_email(field(req.body, "email", str))
    password = field(req.body, "password", str)
    with DB.tx() as c:
        user = c.execute("SELECT * FROM users WHERE email = ?", (addr,)).fetchone()
        if not user or not check_password(user, password):
            raise HTTPError(401, "Incorrect email or password.")
        if not user["verified"]:
            raise HTTPError(403, "Please verify your e-mail address first: open the link we sent you.")
        token = secrets.token_urlsafe(32)
        c.execute("DELETE FROM tokens WHERE expires <= ?", (time.time(),))
        c.execute("INSERT INTO tokens (token, user_id, expires) VALUES (?, ?, ?)",
                  (token, user["id"], time.time() + CFG.token_ttl))
    return {"access_token": token, "token_type": "bearer", "user": pick(user, USER_KEYS)}

@route("POST", r"api/auth/resend-verification", auth=False)
def resend_verification(req):
    addr = norm_email(field(req.body, "email", str))
    token = secrets.token_urlsafe(24)
    with DB.tx() as c:
        sent = c.execute("UPDATE users SET verify_token = ? WHERE email = ? AND verified = 0",
                         (token, addr)).rowcount
    if sent:
        print_verification_link(req, addr, token)
    return {"message": "If this e-mail is registered and not yet verified, a new link has been sent."}

@route("POST", r"api/auth/forgot-password", auth=False)
def forgot_password(req):
    addr = norm_email(field(req.body, "email", str))
    code = f"{secrets.randbelow(10 ** 6):06d}"
    with DB.tx() as c:
        sent = c.execute("UPDATE users SET reset_code = ?, reset_expires = ? WHERE email = ?",
                         (code, time.time() + RESET_CODE_TTL, addr)).rowcount
    if sent:
        log(f"RESET CODE {addr}: {code}")
    return {"message": "If this e-mail is registered, a 6-digit code has been sent to it."}

@route("POST", r"api/auth/reset-password", auth=False)
def reset_password(req):
    addr = norm_email(field(req.body, "email", str))
    code = field(req.body, "code", str).strip()
    new_password = field(req.body, "new_password", str)
    with DB.tx() as c:
        user = c.execute("SELECT * FROM users WHERE email = ?", (addr,)).fetchone()
        if (not user or not user["reset_code"] or user["reset_expires"] < time.time()
                or not hmac.compare_digest(user["reset_code"].encode(), code.encode())):
            raise HTTPError(400, "Invalid or expired code.")
        if len(new_password) < 8:
            raise HTTPError(400, "The new password must have at least 8 characters.")
        salt, digest = hash_password(new_password)
        c.execute("UPDATE users SET pw_salt = ?, pw_hash = ?, reset_code = NULL, reset_expires = NULL "
                  "WHERE id = ?", (salt, digest, user["id"]))
        c.execute("DELETE FROM tokens WHERE user_id = ?", (user["id"],))
    return {"message": "Password changed. You can now log in."}

@route("GET", r"api/auth/me")
def me(req):
    return pick(req.user, USER_KEYS)


# ── accounts ─────────────────────────────────────────────────────────────────

ACCOUNT_SELECT = ("SELECT a.*, (SELECT COUNT(*) FROM emails e WHERE e.account_id = a.id) "
                  "AS email_count FROM accounts a")
ACCOUNT_FIELDS = {"display_name": str, "imap_host": str, "imap_port": int, "use_ssl": bool,
                  "username": str, "auth_type": str, "secret": str, "folder": str,
                  "sync_from_date": str, "is_active": bool}

def own_account(c, req, account_id):
    a = c.execute(ACCOUNT_SELECT + " WHERE a.id = ? AND a.user_id = ?", (account_id, req.user_id)).fetchone()
    if not a:
        raise HTTPError(404, "Account not found.")
    return a

def check_account_values(d):
    if "imap_host" in d and not d["imap_host"].strip():
        raise HTTPError(400, "Please enter the IMAP server.")
    if "imap_port" in d and not 1 <= d["imap_port"] <= 65535:
        raise HTTPError(400, "The IMAP port must be between 1 and 65535.")
    if "sync_from_date" in d:
        try:
            date.fromisoformat(d["sync_from_date"])
        except ValueError:
            raise HTTPError(400, "sync_from_date must be a date like 2024-01-31.") from None
    if "folder" in d and not d["folder"].strip():
        raise HTTPError(400, "Please enter the folder to import, e.g. INBOX.")

def account_request(body):
    d = {"email_address": field(body, "email_address", str).strip(),
         "display_name": field(body, "display_name", str, False),
         "imap_host": field(body, "imap_host", str).strip(),
         "imap_port": field(body, "imap_port", int, False, 993),
         "use_ssl": field(body, "use_ssl", bool, False, True),
         "username": (field(body, "username", str, False) or "").strip(),
         "auth_type": field(body, "auth_type", str, False, "password"),
         "folder": field(body, "folder", str, False, "INBOX"),
         "sync_from_date": field(body, "sync_from_date", str, False,
                                 (date.today() - timedelta(days=30)).isoformat()),
         "secret": field(body, "secret", str)}
    if not EMAIL_RX.match(d["email_address"]):
        raise HTTPError(400, "Please enter a valid e-mail address.")
    d["username"] = d["username"] or d["email_address"]
    check_account_values(d)
    return d

@route("GET", r"api/accounts/providers")
def providers(req):
    return PROVIDERS

@route("GET", r"api/accounts")
def list_accounts(req):
    with DB.tx() as c:
        rows = c.execute(ACCOUNT_SELECT + " WHERE a.user_id = ? ORDER BY a.id", (req.user_id,)).fetchall()
    return [pick(a, ACCOUNT_KEYS) for a in rows]

@route("POST", r"api/accounts")
def add_account(req):
    d = account_request(req.body)
    with DB.tx() as c:
        count = c.execute("SELECT COUNT(*) FROM accounts WHERE user_id = ?", (req.user_id,)).fetchone()[0]
        if count >= MAX_ACCOUNTS:
            raise HTTPError(400, f"You can add at most {MAX_ACCOUNTS} mail accounts.")
        cols = list(d)
        cur = c.execute(f"INSERT INTO accounts (user_id, {', '.join(cols)}) VALUES (?, {placeholders(cols)})",
                        [req.user_id] + [d[k] for k in cols])
        account = own_account(c, req, cur.lastrowid)
    start_sync(account["id"])
    return pick(account, ACCOUNT_KEYS)

@route("POST", r"api/accounts/test")
def test_account(req):
    d = account_request(req.body)
    try:
        conn = imap_open(d)
        try:
            typ, data = conn.select(quote_mailbox(d["folder"]), readonly=True)
            imap_ok(typ, data)
            count = int(data[0]) if data and data[0] and data[0].isdigit() else 0
        finally:
            imap_close(conn)
    except Exception as e:
        raise HTTPError(400, imap_error_text(e)) from None
    return {"message": f"Connection OK: {count} message(s) in {d['folder']}"}

@route("PATCH", r"api/accounts/(\d+)")
def update_account(req):
    changes = {}
    for name, kind in ACCOUNT_FIELDS.items():
        value = field(req.body, name, kind, False)
        if value is None or (name in ("secret", "username") and not value.strip()):
            continue  # absent, or an empty secret/username: keep the stored value
        changes[name] = value.strip() if name in ("imap_host", "username", "folder") else value
    check_account_values(changes)
    with DB.tx() as c:
        own_account(c, req, req.args[0])
        for name, value in changes.items():  # column names come from ACCOUNT_FIELDS only
            c.execute(f"UPDATE accounts SET {name} = ? WHERE id = ?", (value, req.args[0]))
        return pick(own_account(c, req, req.args[0]), ACCOUNT_KEYS)

@route("DELETE", r"api/accounts/(\d+)")
def delete_account(req):
    with DB.tx() as c:
        a = own_account(c, req, req.args[0])
        c.execute("DELETE FROM accounts WHERE id = ?", (a["id"],))
    return {"message": f"Account {a['email_address']} and its {a['email_count']} mail(s) deleted."}

@route("POST", r"api/accounts/(\d+)/sync")
def sync_one(req):
    with DB.tx() as c:
        a = own_account(c, req, req.args[0])
    if start_sync(a["id"]):
        return {"message": f"Sync of {a['email_address']} started."}
    return {"message": f"A sync of {a['email_address']} is already running."}

@route("POST", r"api/accounts/sync-all")
def sync_all(req):
    with DB.tx() as c:
        ids = [r[0] for r in c.execute("SELECT id FROM accounts WHERE user_id = ? AND is_active = 1",
                                       (req.user_id,))]
    started = sum(1 for i in ids if start_sync(i))
    return {"message": f"Sync started for {started} of {len(ids)} active account(s)."}


# ── IMAP ─────────────────────────────────────────────────────────────────────

def imap_error_text(e):
    if isinstance(e, imaplib.IMAP4.error) and e.args and isinstance(e.args[0], bytes):
        return e.args[0].decode("utf-8", "replace")
    return str(e) or e.__class__.__name__

def imap_ok(typ, data):
    if typ != "OK":
        text = b" ".join(x for x in data if isinstance(x, bytes)).decode("utf-8", "replace")
        raise imaplib.IMAP4.error(text or typ)
    return data

def quote_mailbox(name):
    return '"' + name.replace("\\", "\\\\").replace('"', '\\"') + '"'

def imap_open(a):
    cls = imaplib.IMAP4_SSL if a["use_ssl"] else imaplib.IMAP4
    conn = cls(a["imap_host"], a["imap_port"], timeout=IMAP_TIMEOUT)
    try:
        conn.login(a["username"], a["secret"])
        conn.capabilities = tuple(imap_ok(*conn.capability())[-1].decode().upper().split())
    except BaseException:
        imap_close(conn)
        raise
    return conn

def imap_close(conn):
    try:
        if conn.state == "SELECTED":
            conn.close()
        conn.logout()
    except Exception:
        pass

def find_trash(conn):
    """A folder flagged \\Trash, else one named Trash; None if there is neither."""
    named = None
    for line in imap_ok(*conn.list()):
        if not isinstance(line, bytes):
            continue
        m = re.match(rb'\((?P<flags>[^)]*)\) (?:"(?P<delim>(?:[^"\\]|\\.)*)"|NIL) (?P<name>.+)$', line)
        if not m:
            continue
        name = m.group("name").decode("utf-8", "replace").strip()
        if name.startswith('"') and name.endswith('"'):
            name = name[1:-1].replace('\\"', '"').replace("\\\\", "\\")
        if b"\\trash" in m.group("flags").lower():
            return name
        delim = (m.group("delim") or b"").decode() or "/"
        if named is None and name.split(delim)[-1].lower() == "trash":
            named = name
    return named

def delete_on_server(account, uids):
    """Moves the given UIDs to Trash (or flags and expunges them); returns how many went."""
    conn = imap_open(account)
    try:
        imap_ok(*conn.select(quote_mailbox(account["folder"])))
        found = imap_ok(*conn.uid("SEARCH", "UID", ",".join(map(str, uids))))
        present = [int(x) for x in b" ".join(x for x in found if x).split()]
        if not present:
            return 0
        uid_set = ",".join(map(str, present))
        trash = find_trash(conn)
        if trash and trash != account["folder"]:
            if "MOVE" in conn.capabilities:
                imap_ok(*conn.uid("MOVE", uid_set, quote_mailbox(trash)))
                return len(present)
            imap_ok(*conn.uid("COPY", uid_set, quote_mailbox(trash)))
        imap_ok(*conn.uid("STORE", uid_set, "+FLAGS.SILENT", r"(\Deleted)"))
        imap_ok(*(conn.uid("EXPUNGE", uid_set) if "UIDPLUS" in conn.capabilities else conn.expunge()))
        return len(present)
    finally:
        imap_close(conn)


# ── message parsing and rules ────────────────────────────────────────────────

def html_to_text(markup):
    markup = re.sub(r"(?is)<(script|style)\b.*?</\1\s*>", " ", markup or "")
    return html.unescape(re.sub(r"(?s)<[^>]+>", " ", markup))

def header_text(msg, name):
    try:
        value = msg.get(name)
    except Exception:
        value = next((v for k, v in msg.raw_items() if k.lower() == name.lower()), None)
    return " ".join(str(value).split()) if value is not None else None

def header_addresses(msg, name):
    try:
        h = msg.get(name)
        pairs = [(a.display_name, a.addr_spec) for a in h.addresses] if h is not None else []
    except Exception:
        pairs = []
    if not pairs and header_text(msg, name):
        pairs = email.utils.getaddresses([header_text(msg, name)])
    return [(n or "", a or "") for n, a in pairs if n or a]

def part_content(part):
    try:
        content = part.get_content()
    except Exception:
        payload = part.get_payload(decode=True) or b""
        try:
            content = payload.decode(part.get_content_charset() or "utf-8", "replace")
        except LookupError:
            content = payload.decode("utf-8", "replace")
    return content.replace("\r\n", "\n")

def parse_message(raw):
    msg = email.message_from_bytes(raw, policy=email.policy.default)
    sender = (header_addresses(msg, "From") or [("", "")])[0]
    joined = lambda pairs: ", ".join(f"{n} <{a}>" if n else a for n, a in pairs) or None
    text = body_html = None
    try:
        plain, rich = msg.get_body(("plain",)), msg.get_body(("html",))
        text = part_content(plain) if plain is not None else None
        body_html = part_content(rich) if rich is not None else None
    except Exception:
        pass
    try:
        attachments = any(not p.is_multipart() and (p.is_attachment() or p.get_filename())
                          for p in msg.walk())
    except Exception:
        attachments = False
    try:
        when = email.utils.parsedate_to_datetime(header_text(msg, "Date"))
        when = when if when.tzinfo else when.replace(tzinfo=timezone.utc)
    except Exception:
        when = datetime.now(timezone.utc)
    snippet = " ".join((text if text and text.strip() else html_to_text(body_html)).split())[:150]
    return {"message_id": header_text(msg, "Message-ID"), "from_name": sender[0] or None,
            "from_address": sender[1].lower() or None,
            "to_addresses": joined(header_addresses(msg, "To")),
            "cc_addresses": joined(header_addresses(msg, "Cc")),
            "subject": header_text(msg, "Subject"), "snippet": snippet, "body_text": text,
            "body_html": body_html, "has_attachments": int(attachments),
            "received_at": when.astimezone(timezone.utc).isoformat(timespec="seconds")}

def load_rules(c, user_id):
    return c.execute("SELECT r.*, c.name AS category_name, c.notify FROM rules r "
                     "JOIN categories c ON c.id = r.category_id WHERE c.user_id = ? "
                     "ORDER BY r.priority DESC, r.id ASC", (user_id,)).fetchall()

def rule_values(rule_field, mail):
    if rule_field == "from":
        return [mail["from_address"], mail["from_name"]]
    if rule_field == "to":
        to = mail["to_addresses"] or ""
        return [to] + re.findall(r"[^\s<>,;\"']+@[^\s<>,;\"']+", to)
    if rule_field == "subject":
        return [mail["subject"]]
    return [mail["body_text"] if mail["body_text"] else html_to_text(mail["body_html"])]

def rule_matches(rule, mail):
    pattern, kind = rule["pattern"].strip().casefold(), rule["match_type"]
    for value in rule_values(rule["field"], mail):
        if not value:
            continue
        if kind == "regex":
            try:
                if re.search(rule["pattern"], value, re.IGNORECASE):
                    return True
            except re.error:
                return False
            continue
        value = value.strip().casefold()
        if ((kind == "contains" and pattern in value) or (kind == "equals" and value == pattern)
                or (kind == "starts_with" and value.startswith(pattern))
                or (kind == "ends_with" and value.endswith(pattern))):
            return True
    return False

def first_matching_rule(rules, mail):
    return next((r for r in rules if rule_matches(r, mail)), None)


# ── sync ─────────────────────────────────────────────────────────────────────

_syncing, _syncing_lock = set(), threading.Lock()

def claim(account_id):
    with _syncing_lock:
        if account_id in _syncing:
            return False
        _syncing.add(account_id)
        return True

def run_claimed_sync(account_id):
    try:
        sync_account(account_id)
    except Exception:
        log("SYNC CRASH", traceback.format_exc())
    finally:
        with _syncing_lock:
            _syncing.discard(account_id)

def start_sync(account_id):
    """Starts a background sync unless one is running for the account; True if started."""
    if not claim(account_id):
        return False
    threading.Thread(target=run_claimed_sync, args=(account_id,), daemon=True).start()
    return True

def parse_fetch(data):
    records = []
    for item in data:
        if isinstance(item, tuple):
            records.append([item[0], item[1]])
        elif isinstance(item, bytes) and records:
            records[-1][0] += item  # e.g. the ")" or FLAGS that follow the literal
    for meta, raw in records:
        uid, flags = re.search(rb"UID (\d+)", meta), re.search(rb"FLAGS \(([^)]*)\)", meta)
        if uid and raw:
            yield int(uid.group(1)), (flags.group(1) if flags else b""), raw

def store_message(account, uid, flags, raw):
    mail = parse_message(raw)
    with DB.tx() as c:
        if mail["message_id"]:
            known = c.execute("SELECT id FROM emails WHERE account_id = ? AND message_id = ?",
                              (account["id"], mail["message_id"])).fetchone()
            if known:
                c.execute("UPDATE emails SET uid = ? WHERE id = ?", (uid, known["id"]))
                return 0
        rule = first_matching_rule(load_rules(c, account["user_id"]), mail)
        mail.update(account_id=account["id"], uid=uid, is_read=int(b"\\seen" in flags.lower()),
                    category_id=rule["category_id"] if rule else None)
        cols = list(mail)
        email_id = c.execute(f"INSERT INTO emails ({', '.join(cols)}) VALUES ({placeholders(cols)})",
                             [mail[k] for k in cols]).lastrowid
        if rule and rule["notify"]:
            c.execute("INSERT INTO notifications (user_id, email_id, title, body, created_at) "
                      "VALUES (?, ?, ?, ?, ?)",
                      (account["user_id"], email_id,
                       f"{rule['category_name']}: {mail['from_name'] or mail['from_address'] or '?'}",
                       mail["subject"] or "", now_iso()))
    return 1

def fetch_new_messages(account):
    since = date.fromisoformat(account["sync_from_date"])
    conn = imap_open(account)
    try:
        imap_ok(*conn.select(quote_mailbox(account["folder"]), readonly=True))
        since_text = f"{since.day:02d}-{MONTHS[since.month - 1]}-{since.year}"  # IMAP date, locale-free
        found = imap_ok(*conn.uid("SEARCH", "SINCE", since_text))
        uids = [int(x) for x in b" ".join(x for x in found if x).split()]
        with DB.tx() as c:
            known = {r[0] for r in c.execute("SELECT uid FROM emails WHERE account_id = ? "
                                             "AND uid IS NOT NULL", (account["id"],))}
        todo, added = [u for u in uids if u not in known], 0
        for i in range(0, len(todo), 25):
            data = imap_ok(*conn.uid("FETCH", ",".join(map(str, todo[i:i + 25])), "(UID FLAGS BODY.PEEK[])"))
            for uid, flags, raw in parse_fetch(data):
                added += store_message(account, uid, flags, raw)
        return added
    finally:
        imap_close(conn)

def sync_account(account_id):
    with DB.tx() as c:
        account = c.execute("SELECT * FROM accounts WHERE id = ?", (account_id,)).fetchone()
    if not account:
        return
    log(f"SYNC account {account_id} ({account['email_address']}) started")
    try:
        added, error = fetch_new_messages(account), None
    except Exception as e:
        added, error = 0, imap_error_text(e)
    with DB.tx() as c:
        if error is None:
            c.execute("UPDATE accounts SET last_synced_at = ?, last_error = NULL WHERE id = ?",
                      (now_iso(), account_id))
        else:
            c.execute("UPDATE accounts SET last_error = ? WHERE id = ?", (error, account_id))
    log(f"SYNC account {account_id} done: {added} new mail(s)" + (f", error: {error}" if error else ""))

def periodic_sync(interval):
    while True:
        time.sleep(interval)
        try:
            with DB.tx() as c:
                ids = [r[0] for r in c.execute("SELECT id FROM accounts WHERE is_active = 1")]
            for account_id in ids:
                if claim(account_id):
                    run_claimed_sync(account_id)
        except Exception:
            log("PERIODIC SYNC ERROR", traceback.format_exc())


# ── emails ───────────────────────────────────────────────────────────────────

EMAIL_SELECT = ("SELECT e.*, a.email_address AS account_email, c.name AS category_name, "
                "c.color AS category_color FROM emails e JOIN accounts a ON a.id = e.account_id "
                "LEFT JOIN categories c ON c.id = e.category_id")
def own_email(c, req, email_id):
    row = c.execute(EMAIL_SELECT + " WHERE e.id = ? AND a.user_id = ?", (email_id, req.user_id)).fetchone()
    if not row:
        raise HTTPError(404, "Email not found.")
    return row

@route("GET", r"api/emails")
def list_emails(req):
    where, params = ["a.user_id = ?"], [req.user_id]
    for name, clause in (("category_id", "e.category_id = ?"), ("account_id", "e.account_id = ?")):
        value = qparam(req, name, int)
        if value is not None:
            where.append(clause)
            params.append(value)
    if qparam(req, "uncategorized", bool):
        where.append("e.category_id IS NULL")
    if qparam(req, "unread_only", bool):
        where.append("e.is_read = 0")
    q = req.query.get("q", "").strip()
    if q:
        where.append("(icontains(e.subject, ?) OR icontains(e.body_text, ?) "
                     "OR icontains(e.from_name, ?) OR icontains(e.from_address, ?))")
        params += [q] * 4
    page = max(1, qparam(req, "page", int, 1))
    page_size = min(max(1, qparam(req, "page_size", int, 30)), 200)
    sql_where = " WHERE " + " AND ".join(where)
    with DB.tx() as c:
        total = c.execute("SELECT COUNT(*) FROM emails e JOIN accounts a ON a.id = e.account_id"
                          + sql_where, params).fetchone()[0]
        rows = c.execute(EMAIL_SELECT + sql_where + " ORDER BY e.received_at DESC, e.id DESC "
                         "LIMIT ? OFFSET ?", params + [page_size, (page - 1) * page_size]).fetchall()
    return {"items": [pick(r, SUMMARY_KEYS) for r in rows], "total": total,
            "page": page, "page_size": page_size}

@route("GET", r"api/emails/(\d+)")
def get_email(req):
    with DB.tx() as c:
        row = own_email(c, req, req.args[0])
        if not row["is_read"]:
            c.execute("UPDATE emails SET is_read = 1 WHERE id = ?", (row["id"],))
            row = own_email(c, req, row["id"])
    return pick(row, DETAIL_KEYS)

@route("PATCH", r"api/emails/(\d+)")
def update_email(req):
    is_read = field(req.body, "is_read", bool, False)
    category_id = field(req.body, "category_id", int, False)
    create_rule = field(req.body, "create_rule", bool, False, False)
    with DB.tx() as c:
        row = own_email(c, req, req.args[0])
        if is_read is not None:
            c.execute("UPDATE emails SET is_read = ? WHERE id = ?", (int(is_read), row["id"]))
        if category_id is not None:
            if not c.execute("SELECT 1 FROM categories WHERE id = ? AND user_id = ?",
                             (category_id, req.user_id)).fetchone():
                raise HTTPError(404, "Category not found.")
            c.execute("UPDATE emails SET category_id = ?, category_locked = 1 WHERE id = ?",
                      (category_id, row["id"]))
            sender = row["from_address"]
            if create_rule and sender and not c.execute(
                    "SELECT 1 FROM rules WHERE category_id = ? AND field = 'from' AND match_type = 'equals' "
                    "AND lower(pattern) = lower(?)", (category_id, sender)).fetchone():
                c.execute("INSERT INTO rules (category_id, field, match_type, pattern, priority) "
                          "VALUES (?, 'from', 'equals', ?, 0)", (category_id, sender))
        elif is_read is None:  # the app drops nulls: a body without both fields clears the category
            c.execute("UPDATE emails SET category_id = NULL, category_locked = 1 WHERE id = ?", (row["id"],))
        return pick(own_email(c, req, row["id"]), DETAIL_KEYS)

OWN_EMAIL_IDS = "account_id IN (SELECT id FROM accounts WHERE user_id = ?)"

@route("POST", r"api/emails/mark-read")
def mark_emails_read(req):
    ids = field(req.body, "ids", list)
    is_read = field(req.body, "is_read", bool, False, True)
    with DB.tx() as c:
        n = c.execute(f"UPDATE emails SET is_read = ? WHERE id IN ({placeholders(ids)}) AND {OWN_EMAIL_IDS}",
                      [int(is_read)] + ids + [req.user_id]).rowcount
    return {"message": f"{n} mail(s) marked as {'read' if is_read else 'unread'}."}

@route("POST", r"api/emails/delete")
def delete_emails(req):
    ids = field(req.body, "ids", list)
    on_server = field(req.body, "delete_on_server", bool, False, False)
    with DB.tx() as c:
        rows = c.execute(f"SELECT id, uid, account_id FROM emails WHERE id IN ({placeholders(ids)}) "
                         f"AND {OWN_EMAIL_IDS}", ids + [req.user_id]).fetchall()
        accounts = {a["id"]: a for a in c.execute("SELECT * FROM accounts WHERE user_id = ?", (req.user_id,))}
    server_deleted, errors = 0, []
    if on_server:
        by_account = {}
        for r in rows:
            if r["uid"] is None:
                errors.append(f"Mail {r['id']}: its IMAP UID is unknown.")
            else:
                by_account.setdefault(r["account_id"], []).append(r["uid"])
        for account_id, uids in by_account.items():
            account = accounts[account_id]
            try:
                moved = delete_on_server(account, uids)
                server_deleted += moved
                if moved < len(uids):
                    errors.append(f"{account['email_address']}: {len(uids) - moved} mail(s) "
                                  "were no longer on the server.")
            except Exception as e:
                errors.append(f"{account['email_address']}: {imap_error_text(e)}")
    found = [r["id"] for r in rows]
    with DB.tx() as c:
        deleted = c.execute(f"DELETE FROM emails WHERE id IN ({placeholders(found)})", found).rowcount
    return {"deleted": deleted, "server_deleted": server_deleted, "errors": errors}


# ── categories and rules ─────────────────────────────────────────────────────

CATEGORY_SELECT = ("SELECT c.*, (SELECT COUNT(*) FROM emails e WHERE e.category_id = c.id) AS email_count, "
                   "(SELECT COUNT(*) FROM emails e WHERE e.category_id = c.id AND e.is_read = 0) "
                   "AS unread_count FROM categories c")

def category_dto(c, row):
    rules = c.execute("SELECT * FROM rules WHERE category_id = ? ORDER BY priority DESC, id", (row["id"],))
    return dict(pick(row, CATEGORY_KEYS), rules=[pick(r, RULE_KEYS) for r in rules])

def own_category(c, req, category_id):
    row = c.execute(CATEGORY_SELECT + " WHERE c.id = ? AND c.user_id = ?", (category_id, req.user_id)).fetchone()
    if not row:
        raise HTTPError(404, "Category not found.")
    return row

def check_category_values(d):
    if "name" in d and not d["name"]:
        raise HTTPError(400, "Please enter a category name.")
    if "color" in d and not COLOR_RX.match(d["color"]):
        raise HTTPError(400, "The color must look like #4CAF50.")

def save_category(c, sql, params):
    try:
        return c.execute(sql, params)
    except sqlite3.IntegrityError:
        raise HTTPError(400, "A category with this name already exists.") from None

@route("GET", r"api/categories")
def list_categories(req):
    with DB.tx() as c:
        rows = c.execute(CATEGORY_SELECT + " WHERE c.user_id = ? ORDER BY c.name", (req.user_id,)).fetchall()
        return [category_dto(c, r) for r in rows]

@route("POST", r"api/categories")
def create_category(req):
    d = {"name": field(req.body, "name", str).strip(),
         "color": field(req.body, "color", str, False, "#607D8B").strip(),
         "notify": int(field(req.body, "notify", bool, False, False))}
    check_category_values(d)
    with DB.tx() as c:
        cur = save_category(c, "INSERT INTO categories (user_id, name, color, notify) VALUES (?, ?, ?, ?)",
                            (req.user_id, d["name"], d["color"], d["notify"]))
        return category_dto(c, own_category(c, req, cur.lastrowid))

@route("PATCH", r"api/categories/(\d+)")
def update_category(req):
    d = {}
    for name, kind in (("name", str), ("color", str), ("notify", bool)):
        value = field(req.body, name, kind, False)
        if value is not None:
            d[name] = int(value) if kind is bool else value.strip()
    check_category_values(d)
    with DB.tx() as c:
        own_category(c, req, req.args[0])
        for name, value in d.items():  # column names come from the fixed tuple above
            save_category(c, f"UPDATE categories SET {name} = ? WHERE id = ?", (value, req.args[0]))
        return category_dto(c, own_category(c, req, req.args[0]))

@route("DELETE", r"api/categories/(\d+)")
def delete_category(req):
    with DB.tx() as c:
        row = own_category(c, req, req.args[0])
        c.execute("UPDATE emails SET category_id = NULL, category_locked = 0 WHERE category_id = ?",
                  (row["id"],))
        c.execute("DELETE FROM categories WHERE id = ?", (row["id"],))
    return {"message": f"Category {row['name']} deleted; {row['email_count']} mail(s) are now uncategorized."}

@route("POST", r"api/categories/(\d+)/rules")
def add_rule(req):
    rule_field = field(req.body, "field", str).strip().lower()
    match_type = field(req.body, "match_type", str).strip().lower()
    pattern = field(req.body, "pattern", str)
    priority = field(req.body, "priority", int, False, 0)
    if rule_field not in RULE_FIELDS:
        raise HTTPError(400, f"field must be one of: {', '.join(RULE_FIELDS)}.")
    if match_type not in MATCH_TYPES:
        raise HTTPError(400, f"match_type must be one of: {', '.join(MATCH_TYPES)}.")
    if not pattern.strip():
        raise HTTPError(400, "Please enter a pattern.")
    if match_type == "regex":
        try:
            re.compile(pattern)
        except re.error as e:
            raise HTTPError(400, f"Invalid regular expression: {e}") from None
    with DB.tx() as c:
        own_category(c, req, req.args[0])
        cur = c.execute("INSERT INTO rules (category_id, field, match_type, pattern, priority) "
                        "VALUES (?, ?, ?, ?, ?)", (req.args[0], rule_field, match_type, pattern, priority))
        return pick(c.execute("SELECT * FROM rules WHERE id = ?", (cur.lastrowid,)).fetchone(), RULE_KEYS)

@route("DELETE", r"api/categories/rules/(\d+)")
def delete_rule(req):
    with DB.tx() as c:
        n = c.execute("DELETE FROM rules WHERE id = ? AND category_id IN "
                      "(SELECT id FROM categories WHERE user_id = ?)", (req.args[0], req.user_id)).rowcount
    if not n:
        raise HTTPError(404, "Rule not found.")
    return {"message": "Rule deleted."}

@route("POST", r"api/categories/reapply")
def reapply_rules(req):
    include_manual = qparam(req, "include_manual", bool, False)
    changed = 0
    with DB.tx() as c:
        rules = load_rules(c, req.user_id)
        mails = c.execute("SELECT e.* FROM emails e JOIN accounts a ON a.id = e.account_id "
                          "WHERE a.user_id = ?", (req.user_id,)).fetchall()
        for mail in mails:
            if mail["category_locked"] and not include_manual:
                continue
            rule = first_matching_rule(rules, mail)
            new_category = rule["category_id"] if rule else None
            if new_category != mail["category_id"] or mail["category_locked"]:
                c.execute("UPDATE emails SET category_id = ?, category_locked = 0 WHERE id = ?",
                          (new_category, mail["id"]))
            changed += new_category != mail["category_id"]
    return {"message": f"Re-sorted: {changed} mail(s) changed"}


# ── notifications and devices ────────────────────────────────────────────────

@route("GET", r"api/notifications")
def list_notifications(req):
    sql = "SELECT * FROM notifications WHERE user_id = ? AND id > ?"
    params = [req.user_id, qparam(req, "since_id", int, 0)]
    if qparam(req, "unread_only", bool, False):
        sql += " AND is_read = 0"
    with DB.tx() as c:
        rows = c.execute(sql + " ORDER BY id DESC LIMIT ?",
                         params + [min(max(1, qparam(req, "limit", int, 50)), 500)]).fetchall()
    return [pick(r, NOTIFICATION_KEYS) for r in rows]

@route("GET", r"api/notifications/unread-count")
def unread_notifications(req):
    with DB.tx() as c:
        n = c.execute("SELECT COUNT(*) FROM notifications WHERE user_id = ? AND is_read = 0",
                      (req.user_id,)).fetchone()[0]
    return {"unread": n}

@route("POST", r"api/notifications/read")
def mark_notifications_read(req):
    ids = field(req.body, "ids", list, False)
    with DB.tx() as c:
        if ids is None:
            n = c.execute("UPDATE notifications SET is_read = 1 WHERE user_id = ? AND is_read = 0",
                          (req.user_id,)).rowcount
        else:
            n = c.execute("UPDATE notifications SET is_read = 1 WHERE user_id = ? AND is_read = 0 "
                          f"AND id IN ({placeholders(ids)})", [req.user_id] + ids).rowcount
    return {"message": f"{n} notification(s) marked as read."}

@route("DELETE", r"api/notifications")
def clear_notifications(req):
    with DB.tx() as c:
        n = c.execute("DELETE FROM notifications WHERE user_id = ?", (req.user_id,)).rowcount
    return {"message": f"{n} notification(s) deleted."}

@route("POST", r"api/devices")
def register_device(req):
    token = field(req.body, "token", str).strip()
    platform = field(req.body, "platform", str, False, "android")
    if not token:
        raise HTTPError(400, "The device token must not be empty.")
    with DB.tx() as c:
        c.execute("INSERT INTO devices (token, user_id, platform, updated_at) VALUES (?, ?, ?, ?) "
                  "ON CONFLICT(token) DO UPDATE SET user_id = excluded.user_id, "
                  "platform = excluded.platform, updated_at = excluded.updated_at",
                  (token, req.user_id, platform, now_iso()))
    return {"message": "Device registered."}

@route("DELETE", r"api/devices/([^/]+)")
def unregister_device(req):
    with DB.tx() as c:
        n = c.execute("DELETE FROM devices WHERE token = ? AND user_id = ?",
                      (unquote(req.args[0]), req.user_id)).rowcount
    if not n:
        raise HTTPError(404, "Device not found.")
    return {"message": "Device unregistered."}


# ── HTTP plumbing ────────────────────────────────────────────────────────────

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "MailManagerStandIn/1.0"

    def log_message(self, fmt, *args):
        log(f"{self.address_string()} {fmt % args}")

    def dispatch(self):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        try:
            status, payload = self.route(self.command, url, raw)
        except HTTPError as e:
            status, payload = e.status, {"detail": e.detail}
        except Exception as e:
            log("ERROR", traceback.format_exc())
            status, payload = 500, {"detail": f"Internal server error: {e}"}
        if isinstance(payload, str):
            data, ctype = payload.encode(), "text/html; charset=utf-8"
        else:
            data, ctype = json.dumps(payload, ensure_ascii=False).encode(), "application/json"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PATCH = do_PUT = do_DELETE = dispatch

    def route(self, method, url, raw):
        path_known = False
        for route_method, pattern, auth, fn in ROUTES:
            m = pattern.match(url.path)
            if not m:
                continue
            path_known = True
            if route_method != method:
                continue
            user = self.current_user() if auth else None
            try:
                body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
            except ValueError:
                raise invalid(("body",), "invalid JSON", "json_invalid") from None
            if not isinstance(body, dict):
                raise invalid(("body",), "a JSON object is required", "model_type")
            query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            base_url = "http://" + (self.headers.get("Host") or f"{CFG.host}:{self.server.server_port}")
            result = fn(Request(user, m.groups(), query, body, base_url))
            return result if isinstance(result, tuple) else (200, result)
        raise HTTPError(405, "Method Not Allowed") if path_known else HTTPError(404, "Not Found")

    def current_user(self):
        header = self.headers.get("Authorization", "")
        token = header[7:].strip() if header[:7].lower() == "bearer " else ""
        with DB.tx() as c:
            user = token and c.execute("SELECT u.* FROM tokens t JOIN users u ON u.id = t.user_id "
                                       "WHERE t.token = ? AND t.expires > ?", (token, time.time())).fetchone()
        if not user:
            raise HTTPError(401, "Not authenticated")
        return user

def main():
    global CFG, DB
    ap = argparse.ArgumentParser(description="Stand-in for the app's mail-manager server (not the real one).")
    ap.add_argument("--host", default="127.0.0.1", help="address to listen on (default 127.0.0.1)")
    ap.add_argument("--port", type=int, default=8000, help="port (default 8000; 0 picks a free one)")
    ap.add_argument("--db", default="mailserver.db", help="SQLite file (default ./mailserver.db)")
    ap.add_argument("--token-ttl", type=int, default=7 * 24 * 3600,
                    help="seconds a login token stays valid (default 604800 = 7 days)")
    ap.add_argument("--sync-interval", type=int, default=0,
                    help="seconds between syncs of all active accounts (default 0 = off)")
    CFG = ap.parse_args()
    DB = Database(CFG.db)
    server = ThreadingHTTPServer((CFG.host, CFG.port), Handler)
    server.daemon_threads = True
    log(f"Mail-manager STAND-IN (not the real server) on http://{CFG.host}:{server.server_port}/ "
        f"db={CFG.db} token_ttl={CFG.token_ttl}s sync_interval={CFG.sync_interval}s")
    if CFG.sync_interval > 0:
        threading.Thread(target=periodic_sync, args=(CFG.sync_interval,), daemon=True).start()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        log("stopped")

if __name__ == "__main__":
    main()
