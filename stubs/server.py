#!/usr/bin/env python3
"""
Backend stand-in: a small working replacement of the app's backend (the /api/v1/ endpoints the
cashier screens and the printer pairing call), for runs and tests. Python 3 standard library only.
Data lives in memory, loaded fresh from seed.json beside this file at each start.

    python3 stubs/server.py PORT [--token-ttl SECONDS]

Access tokens expire after --token-ttl seconds (default 3600); auth/refresh/ renews them.
POST printers/pairing/confirm/ {"code"} plays the back office confirming a printer pairing code.
"""
import argparse
import json
import os
import re
import secrets
import threading
import time
import traceback
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from types import SimpleNamespace
from urllib.parse import parse_qs, urlencode, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")) as seed:
    DB = json.load(seed)
DB.update(tabs=[], sales=[], refunds=[])
ACCESS, REFRESH, PAIRINGS, COUNTERS = {}, {}, {}, {}
LOCK = threading.Lock()
TOKEN_TTL = 3600.0

class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail

# ---- small helpers ----

def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%fZ")

def next_id(kind):
    COUNTERS[kind] = COUNTERS.get(kind, max((r["id"] for r in DB.get(kind, [])), default=0)) + 1
    return COUNTERS[kind]

def num(x):
    """Whole numbers as ints (3.0 -> 3), others rounded to 4 places."""
    x = round(float(x), 4)
    return int(x) if x == int(x) else x

def money(x):
    return round(float(x), 2)

def to_id(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None

def to_float(value, name):
    try:
        return float(value)
    except (TypeError, ValueError):
        raise ApiError(400, f"{name} must be a number")

def get(kind, row_id, label, status=404):
    row = next((r for r in DB[kind] if r["id"] == to_id(row_id)), None)
    if row is None:
        raise ApiError(status, f"{label} {row_id} not found")
    return row

def product_in(outlet_id, product_id):
    product = next((p for p in DB["products"] if p["id"] == to_id(product_id) and p["outlet"] == outlet_id), None)
    if product is None:
        raise ApiError(400, f"Product {product_id} is not sold in this outlet")
    return product

# ---- views ----

def user_view(u):
    tenant = DB["tenant"] if u["tenant_id"] == DB["tenant"]["id"] else None
    return {**{k: u[k] for k in ("id", "name", "username", "email", "is_saas_admin")}, "tenant": tenant}

def open_tabs(table_id):
    return [t for t in DB["tabs"] if t["table"] == table_id and t["status"] == "open"]

def table_view(table):
    tabs = open_tabs(table["id"])
    return {**table, "status": "occupied" if tabs else "available", "current_tab": tabs[0]["id"] if tabs else None}

def tab_view(tab):
    items = [{**i, "total": money(i["quantity"] * i["unit_price"])} for i in tab["items"]]
    subtotal = money(sum(i["total"] for i in items if not i["is_voided"]))
    return {**tab, "items": items, "table_number": get("tables", tab["table"], "Table")["number"],
            "subtotal": subtotal, "total": money(subtotal - tab["discount"] + tab["tax"])}

VIEWS = {"tables": table_view, "tabs": tab_view}

# ---- auth ----

def issue_access(user_id):
    token = secrets.token_urlsafe(32)
    ACCESS[token] = (user_id, time.time() + TOKEN_TTL)
    return token

def authenticate(headers):
    header = headers.get("Authorization") or ""
    if not header.startswith("Bearer "):
        raise ApiError(401, "Authentication credentials were not provided.")
    user_id, expires = ACCESS.get(header[7:].strip(), (None, 0))
    if expires < time.time():
        raise ApiError(401, "Given token not valid or expired")
    return get("users", user_id, "User", 401)

def login(req):
    names = {str(req.body.get(k) or "").strip().lower() for k in ("identifier", "email")} - {""}
    user = next((u for u in DB["users"] if names & {u["username"].lower(), u["email"].lower()}), None)
    if user is None or req.body.get("password") != user["password"]:
        raise ApiError(401, "No active account found with the given credentials")
    refresh_token = secrets.token_urlsafe(32)
    REFRESH[refresh_token] = user["id"]
    return 200, {"access": issue_access(user["id"]), "refresh": refresh_token, "user": user_view(user)}

def refresh(req):
    user_id = REFRESH.get(str(req.body.get("refresh") or ""))
    if user_id is None:
        raise ApiError(401, "Token is invalid or expired")
    return 200, {"access": issue_access(user_id)}

# ---- lists and simple records ----

def list_rows(req, kind):
    rows = [VIEWS.get(kind, dict)(r) for r in DB[kind]]
    for key in ("outlet", "product", "status", "is_active"):
        if key in req.query:
            rows = [r for r in rows if str(r.get(key)).lower() == req.query[key].lower()]
    order = req.query.get("ordering")
    if order:
        rows.sort(key=lambda r: (r.get(order.lstrip("-")) or "", r["id"]), reverse=order.startswith("-"))
    size, page = int(req.query.get("page_size") or 100), int(req.query.get("page") or 1)
    if size < 1 or page < 1 or (page > 1 and (page - 1) * size >= len(rows)):
        raise ApiError(404, "Invalid page.")
    link = lambda p: f"{req.url}?{urlencode({**req.query, 'page': p})}"
    return 200, {"count": len(rows), "next": link(page + 1) if page * size < len(rows) else None,
                 "previous": link(page - 1) if page > 1 else None, "results": rows[(page - 1) * size:page * size]}

def create_customer(req):
    name = str(req.body.get("name") or "").strip()
    if not name:
        raise ApiError(400, "Customer name is required")
    customer = {"id": next_id("customers"), "outlet": to_id(req.body.get("outlet_id")), "name": name,
                "phone": req.body.get("phone") or "", "is_active": req.body.get("is_active", True)}
    DB["customers"].append(customer)
    return 201, customer

# ---- sales and refunds ----

def make_sale(user, body):
    outlet = get("outlets", body.get("outlet"), "Outlet", 400)
    lines = body.get("items_data") or []
    payments = body.get("payment_lines") or []
    if not isinstance(lines, list) or not lines:
        raise ApiError(400, "A sale needs at least one item")
    if not isinstance(payments, list):
        raise ApiError(400, "payment_lines must be a list")
    items, need = [], {}
    for line in lines:
        product = product_in(outlet["id"], line.get("product_id"))
        unit = None
        if line.get("unit_id") not in (None, ""):
            unit = next((u for u in DB["units"] if u["id"] == to_id(line["unit_id"]) and u["product"] == product["id"]), None)
            if unit is None:
                raise ApiError(400, f"Unit {line['unit_id']} does not belong to {product['name']}")
        qty = to_float(line.get("quantity"), "quantity")
        if qty <= 0:
            raise ApiError(400, f"Quantity of {product['name']} must be greater than 0")
        need[product["id"]] = need.get(product["id"], 0) + qty * (unit["conversion_factor"] if unit else 1)
        if need[product["id"]] > product["stock"]:
            raise ApiError(400, f"Not enough stock for {product['name']} (available {num(product['stock'])})")
        price = line.get("price")
        price = to_float(price, "price") if price not in (None, "") else (unit["retail_price"] if unit else product["price"])
        items.append({"id": None, "product": product["id"], "product_name": product["name"], "unit": unit and unit["id"],
                      "unit_name": unit and unit["unit_name"], "quantity": num(qty), "price": money(price),
                      "total": money(price * qty), "refunded_quantity": 0})
    subtotal = money(sum(i["total"] for i in items))
    discount = money(to_float(body.get("discount") or 0, "discount"))
    tax = money(to_float(body.get("tax") or 0, "tax"))
    if discount < 0 or discount > subtotal:
        raise ApiError(400, "Discount must be between 0 and the subtotal")
    total = money(subtotal - discount + tax)
    cash = None if body.get("cash_received") in (None, "") else money(to_float(body["cash_received"], "cash_received"))
    change = body.get("change_given")
    if change is None and cash is not None:
        cash_due = sum(to_float(p.get("amount"), "amount") for p in payments if p.get("method") == "cash") if payments else total
        change = money(max(cash - cash_due, 0))
    for product_id, qty in need.items():
        product = get("products", product_id, "Product")
        product["stock"] = num(product["stock"] - qty)
    for item in items:
        item["id"] = next_id("sale_items")  # numbered only once the whole sale is valid
    sale_id = next_id("sales")
    sale = {"id": sale_id, "receipt_number": f"RCP-{sale_id:06d}", "outlet": outlet["id"],
            "shift": to_id(body.get("shift")), "customer": to_id(body.get("customer")), "cashier": user["id"],
            "status": "completed", "sale_type": body.get("sale_type") or "retail", "created_at": now(),
            "subtotal": subtotal, "discount": discount, "discount_type": body.get("discount_type"),
            "discount_reason": body.get("discount_reason"), "tax": tax, "total": total,
            "payment_method": body.get("payment_method") or "cash", "cash_received": cash, "change_given": change,
            "payment_lines": payments, "notes": body.get("notes") or "", "items": items}
    DB["sales"].append(sale)
    return sale

def refund_sale(req, sale_id):
    sale = get("sales", sale_id, "Sale")
    wanted = req.body.get("items") or []
    if not isinstance(wanted, list) or not wanted:
        raise ApiError(400, "Choose at least one item to refund")
    left = {i["id"]: i["quantity"] - i["refunded_quantity"] for i in sale["items"]}
    chosen = []
    for entry in wanted:
        item = next((i for i in sale["items"] if i["id"] == to_id(entry.get("sale_item_id"))), None)
        if item is None:
            raise ApiError(400, f"Item {entry.get('sale_item_id')} is not part of sale {sale['receipt_number']}")
        qty = to_float(entry.get("quantity"), "quantity")
        if qty <= 0 or qty > left[item["id"]]:
            raise ApiError(400, f"Cannot refund {num(qty)} x {item['product_name']}: "
                                f"{num(left[item['id']])} left to refund")
        left[item["id"]] -= qty
        chosen.append((item, qty))
    for item, qty in chosen:
        item["refunded_quantity"] = num(item["refunded_quantity"] + qty)
        if req.body.get("restore_stock"):
            product = get("products", item["product"], "Product")
            unit_factor = get("units", item["unit"], "Unit")["conversion_factor"] if item["unit"] else 1
            product["stock"] = num(product["stock"] + qty * unit_factor)
    if all(i["refunded_quantity"] >= i["quantity"] for i in sale["items"]):
        sale["status"] = "refunded"
    refund_id = next_id("refunds")
    refund = {"id": refund_id, "refund_number": f"RF-{refund_id:06d}", "sale": sale["id"],
              "reason": req.body.get("reason") or "", "payment_method": req.body.get("payment_method") or "cash",
              "restore_stock": bool(req.body.get("restore_stock")), "created_at": now(),
              "total": money(sum(qty * item["price"] for item, qty in chosen)),
              "items": [{"sale_item_id": item["id"], "quantity": num(qty)} for item, qty in chosen]}
    DB["refunds"].append(refund)
    return 201, refund

# ---- bar tabs ----

def tab_of(tab_id, status=404):
    tab = get("tabs", tab_id, "Tab", status)
    if tab["status"] != "open":
        raise ApiError(400, f"Tab {tab['tab_number']} is {tab['status']}")
    return tab

def item_of(tab, item_id):
    item = next((i for i in tab["items"] if i["id"] == to_id(item_id)), None)
    if item is None:
        raise ApiError(404, f"Item {item_id} is not on tab {tab['tab_number']}")
    if item["is_voided"]:
        raise ApiError(400, f"Item {item_id} is voided")
    return item

def new_tab(outlet_id, table_id, customer_name, customer_phone, customer):
    tab_id = next_id("tabs")
    tab = {"id": tab_id, "tab_number": f"TAB-{tab_id:04d}", "outlet": outlet_id, "table": table_id,
           "customer_name": customer_name, "customer_phone": customer_phone, "customer": customer,
           "status": "open", "opened_at": now(), "discount": 0, "tax": 0, "items": []}
    DB["tabs"].append(tab)
    return tab

def sibling_tab(tab):
    return new_tab(tab["outlet"], tab["table"], tab["customer_name"], tab["customer_phone"], tab["customer"])

def tab_item(product_id, product_name, qty, unit_price):
    return {"id": next_id("tab_items"), "product": product_id, "product_name": product_name,
            "quantity": num(qty), "unit_price": money(unit_price), "is_voided": False, "void_reason": None}

def open_tab(req):
    table = get("tables", req.body.get("table_id"), "Table", 400)
    if req.body.get("outlet_id") not in (None, "") and to_id(req.body["outlet_id"]) != table["outlet"]:
        raise ApiError(400, f"Table {table['number']} is not in this outlet")
    if open_tabs(table["id"]):
        raise ApiError(400, f"Table {table['number']} already has an open tab")
    tab = new_tab(table["outlet"], table["id"], str(req.body.get("customer_name") or "").strip(),
                  str(req.body.get("customer_phone") or "").strip(), to_id(req.body.get("customer_id")))
    return 201, tab_view(tab)

def add_item(req, tab_id):
    tab = tab_of(tab_id)
    product = product_in(tab["outlet"], req.body.get("product_id"))
    qty = to_float(req.body.get("quantity", 1), "quantity")
    if qty <= 0:
        raise ApiError(400, "Quantity must be greater than 0")
    line = next((i for i in tab["items"] if i["product"] == product["id"] and not i["is_voided"]), None)
    if line:
        line["quantity"] = num(line["quantity"] + qty)
    else:
        tab["items"].append(tab_item(product["id"], product["name"], qty, product["price"]))
    return 200, tab_view(tab)

def set_quantity(req, tab_id, item_id):
    tab = tab_of(tab_id)
    item = item_of(tab, item_id)
    qty = to_float(req.body.get("quantity"), "quantity")
    if qty <= 0:
        tab["items"].remove(item)
    else:
        item["quantity"] = num(qty)
    return 200, tab_view(tab)

def void_item(req, tab_id, item_id):
    tab = tab_of(tab_id)
    item = item_of(tab, item_id)
    reason = str(req.body.get("reason") or "").strip()
    if not reason:
        raise ApiError(400, "A reason is required to void an item")
    item.update(is_voided=True, void_reason=reason)
    return 200, tab_view(tab)

def transfer_tab(req, tab_id):
    tab = tab_of(tab_id)
    table = get("tables", req.body.get("to_table_id"), "Table", 400)
    if table["outlet"] != tab["outlet"] or table["id"] == tab["table"] or open_tabs(table["id"]):
        raise ApiError(400, f"Table {table['number']} is not a free table of this outlet")
    tab["table"] = table["id"]
    return 200, tab_view(tab)

def split_tab(req, tab_id):
    tab = tab_of(tab_id)
    live = [i for i in tab["items"] if not i["is_voided"]]
    if not live:
        raise ApiError(400, "The tab has no items to split")
    kind = req.body.get("split_type")
    if kind == "equal":
        n = to_id(req.body.get("number_of_splits")) or 0
        if n < 2:
            raise ApiError(400, "number_of_splits must be at least 2")
        created = [sibling_tab(tab) for _ in range(n - 1)]
        for item in live:
            item["quantity"] = num(item["quantity"] / n)
            for other in created:
                other["items"].append(tab_item(item["product"], item["product_name"], item["quantity"], item["unit_price"]))
    elif kind == "by_items":
        groups = req.body.get("item_groups")
        if not isinstance(groups, list) or not all(isinstance(g, list) for g in groups):
            raise ApiError(400, "item_groups must be a list of lists of item ids")
        live_ids = {i["id"] for i in live}
        for item_id in (x for g in groups for x in g):
            if to_id(item_id) not in live_ids:
                raise ApiError(400, f"Item {item_id} is not an open item of tab {tab['tab_number']}")
        if not any(groups[1:]):
            raise ApiError(400, "Choose the items that go to a new tab")
        created = []
        for group in (g for g in groups[1:] if g):
            moving = {to_id(x) for x in group}
            other = sibling_tab(tab)
            other["items"] = [i for i in tab["items"] if i["id"] in moving]
            tab["items"] = [i for i in tab["items"] if i["id"] not in moving]
            created.append(other)
    else:
        raise ApiError(400, "split_type must be \"equal\" or \"by_items\"")
    return 200, {"tabs": [tab_view(t) for t in [tab] + created]}

def merge_tabs(req):
    target = tab_of(req.body.get("target_tab_id"), 400)
    sources = [tab_of(x, 400) for x in req.body.get("source_tab_ids") or []]
    if not sources:
        raise ApiError(400, "Choose the tabs to merge")
    for source in sources:
        if source["id"] == target["id"] or source["outlet"] != target["outlet"]:
            raise ApiError(400, f"Tab {source['tab_number']} cannot be merged into {target['tab_number']}")
    for source in sources:
        target["items"] += source["items"]
        source.update(items=[], status="merged", merged_into=target["id"])
    return 200, tab_view(target)

def close_tab(req, tab_id):
    tab = tab_of(tab_id)
    live = [i for i in tab["items"] if not i["is_voided"]]  # an empty tab fails as an empty sale
    value = to_float(req.body.get("discount") or 0, "discount")
    discount = tab_view(tab)["subtotal"] * value / 100 if req.body.get("discount_type") == "percentage" else value
    shift = next((s for s in DB["shifts"] if s["outlet"] == tab["outlet"] and s["status"] == "OPEN"), None)
    sale = make_sale(req.user, {**req.body, "outlet": tab["outlet"], "shift": shift and shift["id"],
                                "customer": tab["customer"], "discount": money(discount), "sale_type": "retail",
                                "items_data": [{"product_id": i["product"], "quantity": i["quantity"],
                                                "price": i["unit_price"]} for i in live]})
    tab.update(status="closed", discount=money(discount), sale=sale["id"], closed_at=now())
    return 200, {"tab": tab_view(tab), "sale": sale}

# ---- printer pairing (no auth) ----

def pairing(code):
    if str(code) not in PAIRINGS:
        raise ApiError(404, "Invalid pairing code")
    return PAIRINGS[str(code)]

def pairing_request(req):
    if not req.body.get("device_id") or not req.body.get("printer_identifier"):
        raise ApiError(400, "device_id and printer_identifier are required")
    code = f"{secrets.randbelow(10 ** 6):06d}"
    while code in PAIRINGS:
        code = f"{secrets.randbelow(10 ** 6):06d}"
    PAIRINGS[code] = {"device_id": req.body["device_id"], "printer_identifier": req.body["printer_identifier"],
                      "api_key": None}
    return 201, {"code": code}

def pairing_status(req, code):
    key = pairing(code)["api_key"]
    return 200, {"status": "paired", "api_key": key} if key else {"status": "pending"}

def pairing_confirm(req):
    entry = pairing(req.body.get("code"))
    entry["api_key"] = entry["api_key"] or secrets.token_hex(20)
    return 200, {"status": "paired"}

# ---- routing ----

ROUTES = [  # (method, path under /api/v1/, handler, needs a token)
    ("POST", r"auth/login/", login, False),
    ("POST", r"auth/refresh/", refresh, False),
    ("GET", r"auth/me/", lambda req: (200, user_view(req.user)), True),
    ("GET", r"(outlets|products|units|customers|shifts|sales)/", list_rows, True),
    ("GET", r"bar/(tables|tabs)/", list_rows, True),
    ("POST", r"customers/", create_customer, True),
    ("POST", r"sales/", lambda req: (201, make_sale(req.user, req.body)), True),
    ("POST", r"sales/(\d+)/refund/", refund_sale, True),
    ("POST", r"bar/tabs/open/", open_tab, True),
    ("POST", r"bar/tabs/merge/", merge_tabs, True),
    ("GET", r"bar/tabs/(\d+)/", lambda req, tab_id: (200, tab_view(get("tabs", tab_id, "Tab"))), True),
    ("POST", r"bar/tabs/(\d+)/add_item/", add_item, True),
    ("POST", r"bar/tabs/(\d+)/items/(\d+)/quantity/", set_quantity, True),
    ("POST", r"bar/tabs/(\d+)/items/(\d+)/void/", void_item, True),
    ("POST", r"bar/tabs/(\d+)/transfer/", transfer_tab, True),
    ("POST", r"bar/tabs/(\d+)/split/", split_tab, True),
    ("POST", r"bar/tabs/(\d+)/close/", close_tab, True),
    ("POST", r"printers/pairing/request/", pairing_request, False),
    ("GET", r"printers/pairing/status/([^/]+)/", pairing_status, False),
    ("POST", r"printers/pairing/confirm/", pairing_confirm, False),
]

def route(method, url, raw, headers):
    path = url.path[len("/api/v1/"):] if url.path.startswith("/api/v1/") else ""
    hits = [(m, handler, auth, match) for m, pattern, handler, auth in ROUTES if (match := re.fullmatch(pattern, path))]
    if not hits:
        raise ApiError(404, "Not found.")
    hit = next((h for h in hits if h[0] == method), None)
    if hit is None:
        raise ApiError(405, f"Method \"{method}\" not allowed.")
    _, handler, needs_auth, match = hit
    user = authenticate(headers) if needs_auth else None
    try:
        body = json.loads(raw or b"{}")
    except ValueError:
        raise ApiError(400, "JSON parse error")
    if not isinstance(body, dict):
        raise ApiError(400, "Expected a JSON object")
    req = SimpleNamespace(user=user, body=body, query={k: v[-1] for k, v in parse_qs(url.query).items()},
                          url=f"http://{headers.get('Host')}{url.path}")
    try:
        return handler(req, *match.groups())
    except (ValueError, AttributeError, TypeError):
        traceback.print_exc()
        raise ApiError(400, "Malformed request")

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.respond("GET")

    def do_POST(self):
        self.respond("POST")

    def respond(self, method):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        with LOCK:
            try:
                status, data = route(method, urlsplit(self.path), raw, self.headers)
            except ApiError as e:
                status, data = e.status, {"detail": e.detail}
            except Exception:
                traceback.print_exc()
                status, data = 500, {"detail": "Server error"}
            payload = json.dumps(data).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        if status == 401:
            self.send_header("WWW-Authenticate", 'Bearer realm="api"')
        self.end_headers()
        self.wfile.write(payload)

if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Backend stand-in for the POS app")
    parser.add_argument("port", type=int)
    parser.add_argument("--token-ttl", type=float, default=3600, help="access-token lifetime in seconds")
    args = parser.parse_args()
    TOKEN_TTL = args.token_ttl
    ThreadingHTTPServer.request_queue_size = 64  # the app may open several connections at once
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"stub listening on http://127.0.0.1:{server.server_address[1]}/api/v1/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
