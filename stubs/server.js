// Server stand-in for the app's hosted backend: auth, REST tables, RPC functions and file storage,
// all kept in memory. Start with `node stubs/server.js`
// (env PORT, default 54321; env KEY, the api key, default "local-anon-key").
'use strict';
const http = require('http');
const crypto = require('crypto');
const { URL } = require('url');

const PORT = Number(process.env.PORT) || 54321;
const KEY = process.env.KEY || 'local-anon-key';

// ── Schema ──────────────────────────────────────────────────
const PLANS = [
  { plan: 'free', max_tables: 5, max_staff: 2, max_items: 50, max_categories: 10, monthly_orders: 300, qr_ordering: false },
  { plan: 'pro', max_tables: null, max_staff: null, max_items: null, max_categories: null, monthly_orders: null, qr_ordering: true },
];
const TABLES = ['restaurants', 'dining_tables', 'categories', 'staff', 'plans', 'menu_items', 'orders'];
const EMBED = { orders: { order_lines: 'order_id' } };   // parent table -> child table -> foreign key
const ITEM_DEFAULTS = { description: '', category: '', quantity: 1, unit: 'pcs', hidden: false, out_of_stock: false,
  image_url: '', variations: [], track_stock: false, stock: 0, low_stock: 5, active: true };

// ── State ───────────────────────────────────────────────────
let db;
function clear() {
  db = {
    users: new Map(),    // email -> {id, email, password}
    access: new Map(),   // access token -> {uid, refresh}
    refresh: new Map(),  // refresh token -> access token
    members: new Map(),  // user id -> {restaurant_id, role}
    codes: [],           // customer QR orders {code, restaurant_id, table, note, lines, used}
    files: new Map(),    // "bucket/path" -> {type, body}
    seq: {},             // table -> last numeric id
    orderNo: {},         // restaurant id -> last order no
    t: { plans: PLANS.map(p => ({ ...p })), restaurants: [], dining_tables: [], categories: [], staff: [], menu_items: [], orders: [], order_lines: [] },
  };
}
clear();

// ── Helpers ─────────────────────────────────────────────────
class HttpError extends Error { constructor(status, body) { super(JSON.stringify(body)); this.status = status; this.body = body; } }
const err = (status, body) => new HttpError(status, body);
const pgErr = (status, code, message) => err(status, { code, message, details: null, hint: null });
const fail = word => pgErr(400, 'P0001', word);                 // app-facing code word
const denied = () => pgErr(403, '42501', 'permission denied');
const dup = () => pgErr(409, '23505', 'duplicate key value violates unique constraint');
const weak = () => err(422, { code: 422, error_code: 'weak_password', msg: 'Password should be at least 6 characters' });
const hex = n => crypto.randomBytes(n).toString('hex');
const nextId = t => (db.seq[t] = (db.seq[t] || 0) + 1);
const isNum = x => x !== null && typeof x !== 'boolean' && String(x).trim() !== '' && isFinite(Number(x));
const isTs = x => typeof x === 'string' && /^\d{4}-\d\d-\d\dT/.test(x);
const reserved = n => ['walkin', 'online'].includes(String(n).toLowerCase().replace(/[^a-z]/g, ''));
const open = o => o.status !== 'Completed' && o.status !== 'Cancelled';
const userById = id => [...db.users.values()].find(u => u.id === id);
const restaurantOf = rid => db.t.restaurants.find(r => r.id === rid);
const planOf = rid => db.t.plans.find(p => p.plan === restaurantOf(rid).plan) || {};
const linesOf = oid => db.t.order_lines.filter(l => l.order_id === oid);
const gross = lines => lines.reduce((s, l) => s + l.price * l.qty, 0);

// compare numerically when the stored value is a number, timestamps as instants, else as strings
function cmp(a, b) {
  if (typeof a === 'number' && isNum(b)) return Number(a) - Number(b);
  if (isTs(a) && isTs(b)) return Date.parse(a) - Date.parse(b);
  const x = String(a), y = String(b);
  return x < y ? -1 : x > y ? 1 : 0;
}

// ── Sessions & callers ──────────────────────────────────────
function session(user) {
  const a = hex(32), r = hex(16);
  db.access.set(a, { uid: user.id, refresh: r });
  db.refresh.set(r, a);
  return { access_token: a, token_type: 'bearer', expires_in: 3600, refresh_token: r, user: { id: user.id, email: user.email } };
}
function dropSession(a) { const s = db.access.get(a); if (s) { db.refresh.delete(s.refresh); db.access.delete(a); } }
function bearer(req) { const m = /^Bearer\s+(\S+)/i.exec(req.headers.authorization || ''); return m ? m[1] : ''; }
function userOf(req) {
  const s = db.access.get(bearer(req)), u = s && userById(s.uid);
  if (!u) throw pgErr(401, 'PGRST301', 'JWT expired');
  return u;
}
// the signed-in user's membership; a user without one (e.g. removed staff) may do nothing
function caller(req) {
  const user = userOf(req), m = db.members.get(user.id);
  if (!m || !restaurantOf(m.restaurant_id)) throw denied();
  return { user, rid: m.restaurant_id, role: m.role, R: restaurantOf(m.restaurant_id) };
}

// staff row <-> user membership
function link(st) {
  const u = db.users.get(st.email);
  if (u && !db.members.has(u.id)) db.members.set(u.id, { restaurant_id: st.restaurant_id, role: st.role });
}
function unlink(st) {
  const u = db.users.get(st.email), m = u && db.members.get(u.id);
  if (m && m.restaurant_id === st.restaurant_id && m.role !== 'owner') db.members.delete(u.id);
}

// ── Auth ────────────────────────────────────────────────────
function newRestaurant(data, email) {
  const r = { id: crypto.randomUUID(), name: String(data.restaurant_name || ''), tagline: '', address: '', gstin: String(data.gstin || ''),
    phone: String(data.phone || ''), email, sgst: 2.5, cgst: 2.5, footer: 'Thank you for Shopping with us', upi: '', upi_name: '',
    logo_url: '', bill_header: '', service_on: false, service_pct: 5, discount_on: false, discount_pct: 0,
    gst_enabled: String(data.has_gst) === 'true', delivery_on: false, delivery_charge: 0, plan: 'free' };
  db.t.restaurants.push(r);
  for (const name of ['Walk-In', 'Online'])
    db.t.dining_tables.push({ id: nextId('dining_tables'), restaurant_id: r.id, name, shared: true, qr_token: hex(16) });
  return r;
}

function auth(req, path, sp, b) {
  const post = req.method === 'POST';
  if (path === 'signup' && post) {
    const email = String(b.email || '').trim().toLowerCase(), pw = String(b.password || '');
    if (pw.length < 6) throw weak();
    if (db.users.has(email)) throw err(422, { code: 422, error_code: 'user_already_exists', msg: 'User already registered' });
    const user = { id: crypto.randomUUID(), email, password: pw };
    db.users.set(email, user);
    const st = db.t.staff.find(s => s.email === email);
    if (st) link(st);
    else db.members.set(user.id, { restaurant_id: newRestaurant(b.data || {}, email).id, role: 'owner' });
    return [200, session(user)];
  }
  if (path === 'token' && post && sp.get('grant_type') === 'password') {
    const u = db.users.get(String(b.email || '').trim().toLowerCase());
    if (!u || u.password !== b.password) throw err(400, { code: 400, error_code: 'invalid_credentials', msg: 'Invalid login credentials' });
    return [200, session(u)];
  }
  if (path === 'token' && post && sp.get('grant_type') === 'refresh_token') {
    const a = db.refresh.get(String(b.refresh_token || '')), s = a && db.access.get(a), u = s && userById(s.uid);
    if (!u) throw err(400, { code: 400, error_code: 'refresh_token_not_found', msg: 'Invalid Refresh Token: Refresh Token Not Found' });
    dropSession(a);
    return [200, session(u)];
  }
  if (path === 'logout' && post) { userOf(req); dropSession(bearer(req)); return [204, null]; }
  if (path === 'user' && req.method === 'PUT') {
    const u = userOf(req), pw = String(b.password || '');
    if (pw.length < 6) throw weak();
    if (pw === u.password) throw err(422, { code: 422, error_code: 'same_password', msg: 'New password should be different from the old password.' });
    u.password = pw;
    return [200, { id: u.id, email: u.email }];
  }
  throw err(404, { code: 404, error_code: 'not_found', msg: 'Not found' });
}

// ── REST query parsing ──────────────────────────────────────
function parseOrder(v) {
  return v.split(',').filter(Boolean).map(p => { const [col, dir] = p.split('.'); return { col, desc: dir === 'desc' }; });
}
function parseSelect(s) {   // "a,b", "*", "*,order_lines(*)"; splits on commas outside parentheses
  return s.split(/,(?![^(]*\))/).map(p => p.trim()).filter(Boolean).map(p => {
    const m = /^(\w+)\((.*)\)$/.exec(p);
    return m ? { embed: m[1], sel: parseSelect(m[2]) } : { col: p };
  });
}
function parseQuery(table, sp) {
  const q = { filters: [], sel: [{ col: '*' }], order: [], limit: null, embedOrder: {} };
  for (const [k, v] of sp) {   // URLSearchParams has already URL-decoded keys and values
    if (k === 'select') q.sel = parseSelect(v);
    else if (k === 'order') q.order = parseOrder(v);
    else if (k === 'limit') q.limit = parseInt(v, 10);
    else if (k.endsWith('.order')) q.embedOrder[k.slice(0, -6)] = parseOrder(v);
    else {
      const m = /^(eq|gte|in)\.([\s\S]*)$/.exec(v);
      if (!m) throw pgErr(400, 'PGRST100', `failed to parse filter (${v})`);
      const val = m[1] === 'in' ? m[2].replace(/^\(|\)$/g, '').split(',').map(x => x.trim().replace(/^"|"$/g, '')) : m[2];
      q.filters.push({ col: k, op: m[1], val });
    }
  }
  return q;
}
const OPS = { eq: d => d === 0, gte: d => d >= 0 };
function matches(row, f) {
  const a = row[f.col];
  if (a == null) return false;
  return f.op === 'in' ? f.val.some(x => cmp(a, x) === 0) : OPS[f.op](cmp(a, f.val));
}
function sortRows(rows, order) {
  return [...rows].sort((x, y) => {
    for (const o of order) { const d = cmp(x[o.col], y[o.col]); if (d) return o.desc ? -d : d; }
    return 0;
  });
}
function project(table, row, sel, embedOrder) {
  const out = {};
  for (const s of sel) {
    if (s.col === '*') Object.assign(out, structuredClone(row));
    else if (s.col) out[s.col] = structuredClone(row[s.col]);
    else {
      const fk = EMBED[table][s.embed];
      const kids = sortRows(db.t[s.embed].filter(k => k[fk] === row.id), embedOrder[s.embed] || []);
      out[s.embed] = kids.map(k => project(s.embed, k, s.sel, {}));
    }
  }
  return out;
}
function scoped(table, rid) {
  if (table === 'plans') return db.t.plans;
  if (table === 'restaurants') return db.t.restaurants.filter(r => r.id === rid);
  return db.t[table].filter(r => r.restaurant_id === rid);
}

// ── REST writes ─────────────────────────────────────────────
function canWrite(c, table, method, body) {
  if (table === 'plans') throw denied();
  // place_order alone creates orders, the billing stand-in alone changes a plan
  if (table === 'orders') { if (method === 'POST') throw denied(); return; }   // staff move orders on
  if (table === 'restaurants' && [body].flat().some(b => b && 'plan' in b)) throw denied();
  if (table === 'staff' ? c.role !== 'owner' : !['owner', 'manager'].includes(c.role)) throw denied();
}
function fixItem(row) {
  for (const [k, v] of Object.entries(ITEM_DEFAULTS)) if (row[k] == null) row[k] = structuredClone(v);
  row.price = Math.round(Number(row.price)) || 0;
  row.veg = !!row.veg;
}

function insert(c, table, b) {
  const lim = planOf(c.rid), mine = scoped(table, c.rid);
  const row = Object.assign({ id: 0 }, b, { id: nextId(table), restaurant_id: c.rid });
  if (table === 'dining_tables') {
    if (reserved(row.name)) throw fail('reserved_name');
    if (mine.some(t => t.name === row.name)) throw dup();
    if (lim.max_tables != null && mine.filter(t => !t.shared).length >= lim.max_tables) throw fail('limit_tables');
    Object.assign(row, { shared: false, qr_token: hex(16) });
  } else if (table === 'categories') {
    if (lim.max_categories != null && mine.length >= lim.max_categories) throw fail('limit_categories');
    if (mine.some(x => x.name === row.name)) throw dup();
  } else if (table === 'staff') {
    row.email = String(row.email).trim().toLowerCase();
    if (lim.max_staff != null && mine.length >= lim.max_staff) throw fail('limit_staff');
    if (mine.some(s => s.email === row.email)) throw dup();
    link(row);
  } else if (table === 'menu_items') {
    fixItem(row);
    if (lim.max_items != null && mine.filter(i => i.active).length >= lim.max_items) throw fail('limit_items');
  }
  db.t[table].push(row);
  return row;
}

function patch(c, table, row, b) {
  const ch = { ...b };
  delete ch.id; delete ch.restaurant_id;
  if (table === 'dining_tables') {
    if (row.shared) throw fail('reserved_table');
    delete ch.shared;
    if (ch.name != null && reserved(ch.name)) throw fail('reserved_name');
    if (ch.name != null && scoped(table, c.rid).some(t => t !== row && t.name === ch.name)) throw dup();
  }
  if (table === 'categories' && ch.name != null && scoped(table, c.rid).some(t => t !== row && t.name === ch.name)) throw dup();
  if (table === 'staff') {
    if (ch.email != null) ch.email = String(ch.email).trim().toLowerCase();
    if (ch.email != null && scoped(table, c.rid).some(s => s !== row && s.email === ch.email)) throw dup();
    unlink(row);
  }
  const before = row.status;
  Object.assign(row, ch);
  if (table === 'menu_items') fixItem(row);
  if (table === 'staff') link(row);
  if (table === 'orders') {
    if (row.status === 'Cancelled' && before !== 'Cancelled') restock(row);
    if (row.status === 'Served' && row.payment_status === 'Paid') row.status = 'Completed';
  }
}

function remove(table, row) {
  if (table === 'dining_tables' && row.shared) throw fail('reserved_table');
  if (table === 'staff') unlink(row);
  db.t[table].splice(db.t[table].indexOf(row), 1);
}

// put the lines of a cancelled order back into tracked stock
function restock(order) {
  for (const l of linesOf(order.id)) {
    const it = db.t.menu_items.find(i => i.id === l.item_id && i.restaurant_id === order.restaurant_id);
    if (it && it.track_stock) it.stock = Number(it.stock) + l.qty;
  }
}

function rest(req, table, sp, body) {
  const c = caller(req);
  if (!TABLES.includes(table)) throw err(404, { message: 'Not found' });
  const q = parseQuery(table, sp);
  const rep = (req.headers.prefer || '').includes('return=representation');
  const show = rows => rows.map(r => project(table, r, q.sel, q.embedOrder));
  let rows = scoped(table, c.rid).filter(r => q.filters.every(f => matches(r, f)));
  if (req.method === 'GET') {
    rows = sortRows(rows, q.order);
    if (q.limit != null && q.limit >= 0) rows = rows.slice(0, q.limit);
    return [200, show(rows)];
  }
  canWrite(c, table, req.method, body);
  if (req.method === 'POST') {
    const added = (Array.isArray(body) ? body : [body]).map(b => insert(c, table, b));
    return [201, rep ? show(added) : null];
  }
  if (req.method === 'PATCH') {
    rows.forEach(r => patch(c, table, r, body));
    return rep ? [200, show(rows)] : [204, null];
  }
  if (req.method === 'DELETE') {
    const shown = rep ? show(rows) : null;
    rows.forEach(r => remove(table, r));
    return rep ? [200, shown] : [204, null];
  }
  throw err(405, { message: 'Method not allowed' });
}

// ── RPC ─────────────────────────────────────────────────────
function discountAmount(R, type, value, g) {
  if (!R.discount_on) throw fail('discount_off');
  value = Number(value);
  if (!['percent', 'fixed'].includes(type) || !(value > 0)) throw fail('bad_discount');
  const amt = type === 'percent' ? Math.round(g * value / 100) : Math.round(value);
  if (type === 'percent' ? value > Number(R.discount_pct) : amt > g * Number(R.discount_pct) / 100) throw fail('discount_too_high');
  return amt;
}

function placeOrder(c, b) {
  const R = c.R, items = scoped('menu_items', c.rid);
  // 1. lines
  const lines = [];
  for (const l of Array.isArray(b.p_lines) ? b.p_lines : []) {
    const it = items.find(i => i.id === Number(l.id) && i.active), qty = Math.floor(Number(l.qty));
    if (!it || !(qty > 0)) continue;
    if (typeof l.v === 'string' && l.v !== '') {
      const v = (it.variations || []).find(x => x.name === l.v);
      if (!v) continue;
      lines.push({ it, qty, name: `${it.name} (${l.v})`, price: Math.round(Number(v.price)) });
    } else lines.push({ it, qty, name: it.name, price: it.price });
  }
  if (!lines.length) throw fail('empty_order');
  // 2. stock
  const asked = new Map();
  for (const l of lines) {
    if (l.it.out_of_stock) throw fail('out_of_stock');
    asked.set(l.it, (asked.get(l.it) || 0) + l.qty);
  }
  for (const [it, n] of asked) if (it.track_stock && n > Number(it.stock)) throw fail('out_of_stock');
  // 3. customer code
  let code = null;
  if (b.p_code != null && b.p_code !== '') {
    code = db.codes.find(x => x.code === String(b.p_code).trim().toUpperCase() && x.restaurant_id === c.rid && !x.used);
    if (!code) throw fail('code_invalid');
  }
  // 4. target order
  let order = null;
  if (b.p_append_to != null) {
    order = db.t.orders.find(o => o.id === Number(b.p_append_to) && o.restaurant_id === c.rid);
    if (!order || !open(order)) throw fail('order_closed');
  } else {
    const table = String(b.p_table || '');
    const t = scoped('dining_tables', c.rid).find(x => x.name === table);
    if (t && !t.shared && scoped('orders', c.rid).some(o => o.table_name === table && open(o))) throw fail('table_busy');
    const max = planOf(c.rid).monthly_orders, month = new Date().toISOString().slice(0, 7);
    if (max != null && scoped('orders', c.rid).filter(o => o.created_at.startsWith(month)).length >= max) throw fail('limit_orders');
  }
  // 5. discount
  const g = gross(order ? linesOf(order.id) : []) + gross(lines);
  let type = 'none', value = 0, disc = 0;
  if (b.p_disc_type != null && b.p_disc_type !== 'none') {
    disc = discountAmount(R, b.p_disc_type, b.p_disc_value, g);
    type = b.p_disc_type; value = Number(b.p_disc_value);
  } else if (order && b.p_disc_type == null) {
    type = order.discount_type; value = order.discount_value;
    disc = type === 'percent' ? Math.round(g * value / 100) : type === 'fixed' ? order.discount : 0;
  }
  // 6. apply (the note: the cashier's, else the customer's)
  const note = String(b.p_note || '') || (code ? code.note : '');
  for (const [it, n] of asked) if (it.track_stock) it.stock = Number(it.stock) - n;
  if (!order) {
    db.orderNo[c.rid] = (db.orderNo[c.rid] || 0) + 1;
    order = { id: nextId('orders'), restaurant_id: c.rid, no: db.orderNo[c.rid], table_name: String(b.p_table || ''),
      created_at: new Date().toISOString(), status: 'Pending', payment_status: 'Unpaid', service_charge: 0, discount: 0,
      discount_type: 'none', discount_value: 0, delivery_charge: 0, sgst: 0, cgst: 0, note, source: 'pos', total: 0 };
    db.t.orders.push(order);
  } else if (note) order.note = order.note ? `${order.note}; ${note}` : note;
  for (const l of lines) db.t.order_lines.push({ id: nextId('order_lines'), order_id: order.id, item_id: l.it.id, name: l.name, price: l.price, qty: l.qty });
  if (code) { code.used = true; order.source = 'qr'; }
  order.service_charge = R.service_on ? Math.round(g * Number(R.service_pct) / 100) : 0;
  if (b.p_delivery && R.delivery_on) order.delivery_charge = Math.round(Number(R.delivery_charge));
  order.sgst = R.gst_enabled ? Number(R.sgst) : 0;
  order.cgst = R.gst_enabled ? Number(R.cgst) : 0;
  Object.assign(order, { discount: disc, discount_type: type, discount_value: value });
  order.total = g - disc + order.service_charge + order.delivery_charge;
  return { id: order.id, no: order.no };
}

function rpc(req, fn, b) {
  const c = caller(req);
  const manager = () => { if (!['owner', 'manager'].includes(c.role)) throw fail('not_allowed'); };
  switch (fn) {
    case 'my_role': return c.role;
    case 'place_order': return placeOrder(c, b);
    case 'fetch_customer_order': {
      const code = db.codes.find(x => x.code === String(b.p_code || '').trim().toUpperCase() && x.restaurant_id === c.rid && !x.used);
      if (!code) throw fail('code_invalid');
      return { table: code.table, note: code.note, lines: code.lines.map(l => ({ id: l.id, v: l.v, qty: l.qty })) };
    }
    case 'adjust_stock': {
      manager();
      const it = scoped('menu_items', c.rid).find(i => i.id === Number(b.p_item));
      if (!it) throw fail('not_found');
      const s = b.p_set != null ? Number(b.p_set) : Number(it.stock) + Number(b.p_delta || 0);
      if (!isFinite(s)) throw fail('bad_stock');
      it.stock = Math.max(0, s);
      return it.stock;
    }
    case 'set_order_discount': {
      const o = scoped('orders', c.rid).find(x => x.id === Number(b.p_order));
      if (!o || !open(o)) throw fail('order_closed');
      const g = gross(linesOf(o.id));
      if (b.p_type === 'none') Object.assign(o, { discount: 0, discount_type: 'none', discount_value: 0 });
      else Object.assign(o, { discount: discountAmount(c.R, b.p_type, b.p_value, g), discount_type: b.p_type, discount_value: Number(b.p_value) });
      o.total = g - o.discount + o.service_charge + o.delivery_charge;
      return {};
    }
    case 'reset_restaurant': {
      if (c.role !== 'owner') throw fail('not_allowed');
      const ids = new Set(scoped('orders', c.rid).map(o => o.id));
      scoped('staff', c.rid).forEach(unlink);
      for (const t of ['menu_items', 'categories', 'orders', 'staff']) db.t[t] = db.t[t].filter(r => r.restaurant_id !== c.rid);
      db.t.dining_tables = db.t.dining_tables.filter(r => r.restaurant_id !== c.rid || r.shared);
      db.t.order_lines = db.t.order_lines.filter(l => !ids.has(l.order_id));
      db.codes = db.codes.filter(x => x.restaurant_id !== c.rid);
      delete db.orderNo[c.rid];
      return {};
    }
    case 'start_checkout': return { status: 'unpaid' };   // billing stand-in: never takes payment
  }
  throw pgErr(404, 'PGRST202', `Could not find the function public.${fn} in the schema cache`);
}

// ── Test hooks ──────────────────────────────────────────────
function testHook(path, b) {
  if (path === 'reset') { clear(); return [200, {}]; }
  if (path === 'customer_order') {
    const t = db.t.dining_tables.find(x => x.qr_token === b.qr_token);
    if (!t) throw err(404, { message: 'Unknown table' });
    let code;
    do code = Array.from({ length: 6 }, () => 'ABCDEFGHIJKLMNOPQRSTUVWXYZ'[crypto.randomInt(26)]).join('');
    while (db.codes.some(x => x.code === code));
    const lines = (Array.isArray(b.lines) ? b.lines : []).map(l => ({ id: Number(l.id), v: l.v == null ? '' : String(l.v), qty: Number(l.qty) }));
    db.codes.push({ code, restaurant_id: t.restaurant_id, table: t.name, note: String(b.note || ''), lines, used: false });
    return [200, { code }];
  }
  if (path === 'plan') {
    const u = db.users.get(String(b.email || '').trim().toLowerCase()), m = u && db.members.get(u.id);
    if (!m) throw err(404, { message: 'No such member' });
    if (!db.t.plans.some(p => p.plan === b.plan)) throw err(400, { message: 'Unknown plan' });
    restaurantOf(m.restaurant_id).plan = b.plan;
    return [200, {}];
  }
  throw err(404, { message: 'Not found' });
}

// ── HTTP plumbing ───────────────────────────────────────────
function json(raw) {
  if (!raw.length) return {};
  try { return JSON.parse(raw.toString('utf8')); } catch { throw pgErr(400, 'PGRST102', 'Invalid JSON'); }
}
function send(res, status, body, type) {
  if (body == null || status === 204) { res.writeHead(status); return res.end(); }
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type || 'application/json; charset=utf-8', 'Content-Length': buf.length });
  res.end(buf);
}

async function handle(req) {
  const chunks = [];
  for await (const ch of req) chunks.push(ch);
  const raw = Buffer.concat(chunks);
  const u = new URL(req.url, 'http://localhost'), path = u.pathname;
  const pub = req.method === 'GET' && path.startsWith('/storage/v1/object/public/');
  if (path.startsWith('/test/')) { if (req.method !== 'POST') throw err(405, { message: 'Method not allowed' }); return testHook(path.slice(6), json(raw)); }
  if (!pub && req.headers.apikey !== KEY) return [401, { message: 'Invalid API key' }];
  if (path.startsWith('/auth/v1/')) return auth(req, path.slice(9), u.searchParams, json(raw));
  if (path.startsWith('/rest/v1/rpc/')) {
    if (req.method !== 'POST') throw err(405, { message: 'Method not allowed' });
    return [200, rpc(req, path.slice(13), json(raw))];
  }
  if (path.startsWith('/rest/v1/')) {
    return rest(req, path.slice(9), u.searchParams, json(raw));
  }
  if (path.startsWith('/storage/v1/object/')) {
    const parts = path.slice(19).split('/').filter(Boolean).map(decodeURIComponent);
    if (pub) {
      const f = db.files.get(parts.slice(1).join('/'));
      return f ? [200, f.body, f.type] : [404, { statusCode: '404', error: 'not_found', message: 'Object not found' }];
    }
    if (req.method === 'POST' && parts.length >= 2) {
      userOf(req);
      const key = parts.join('/');
      db.files.set(key, { type: req.headers['content-type'] || 'application/octet-stream', body: raw });
      return [200, { Key: key }];
    }
  }
  return [404, { message: 'Not found' }];
}

const server = http.createServer((req, res) => {
  handle(req).then(([status, body, type]) => send(res, status, body, type), e => {
    if (e instanceof HttpError) return send(res, e.status, e.body);
    console.error(e);
    send(res, 500, { code: 'XX000', message: String(e && e.message), details: null, hint: null });
  });
});
server.listen(PORT, '127.0.0.1', () => console.log(`stub listening on ${server.address().port}`));
