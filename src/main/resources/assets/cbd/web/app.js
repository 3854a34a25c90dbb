// CBD phone page: connects to the mod's WebSocket, shows the game's JPEG stream and
// turns touches into the binary input packets that CBDWebSocketHandler reads.
'use strict';

const $ = id => document.getElementById(id);
const enc = new TextEncoder();
const canvas = $('video'), ctx2d = canvas.getContext('2d'), surface = $('surface');

const TYPES = ['THUMBSTICK', 'DPAD', 'BUTTON', 'TOGGLE', 'LOOK_PAD', 'LABEL'];
const ANCHORS = ['TOP_LEFT', 'TOP_CENTER', 'TOP_RIGHT', 'CENTER_LEFT', 'CENTER', 'CENTER_RIGHT',
    'BOTTOM_LEFT', 'BOTTOM_CENTER', 'BOTTOM_RIGHT'];
const CHOICES = {
    interactionModel: ['TOUCH', 'CLASSIC', 'CROSSHAIR'],
    chatAnchor: ['TOP_LEFT', 'BOTTOM_LEFT', 'TOP_RIGHT', 'BOTTOM_RIGHT'],
    type: TYPES, anchor: ANCHORS
};
// Fields the server stores as float; every other number is an int and must be sent whole.
const FLOATS = new Set(['resolutionScale', 'lookSensitivity', 'lookSmoothing', 'chatWidth', 'chatHeight',
    'x', 'y', 'size', 'height', 'opacity', 'deadzone', 'scale']);
const READ_ONLY = new Set(['pin', 'configVersion']);
const ICON = { jump: 'Jump', sprint: 'Run', sneak: 'Sneak', throw: 'Drop', sword: '\u2694', use: 'Use',
    inventory: 'Inv', chat: 'Chat', perspective: 'View', menu: '\u2630', shield: 'Swap', pick: 'Pick',
    elytra_launch: 'Fly', drop_stack: 'Drop all', fly_up: 'Up', fly_down: 'Down', close: '\u2715',
    chevron_left: '\u2039', chevron_right: '\u203a' };

let ws = null, authed = false, stopped = false, pinSent = false;
let settings = {}, layout = null, layouts = [], actions = [], display = null, hotbar = null;
let screen = { open: false, title: '' };
let W = innerWidth, H = innerHeight, frameW = 0, frameH = 0, vr = { x: 0, y: 0, w: W, h: H };
let editing = null, selected = null, edBottom = false;
let chatOpen = false, pingAt = 0, pageRtt = 0, lastStatus = null;
const pointers = new Map();   // pointerId -> handler {move(ev), up()}
const held = new Map();       // action id -> number of holders
const latched = new Map();    // latched TOGGLE element id -> its action
const nodes = new Map();      // element id -> its DOM node

// ------------------------------------------------------------------ connection

function connect() {
    stopped = false;
    authed = false;
    gate('Connecting\u2026');
    ws = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '/ws');
    ws.binaryType = 'arraybuffer';
    ws.onopen = () => hello('');
    ws.onmessage = e => {
        if (typeof e.data !== 'string') return onFrame(e.data);
        let m;
        try { m = JSON.parse(e.data); } catch (err) { return; }
        onJson(m);
    };
    ws.onclose = () => {
        const was = authed;
        resetInput();
        authed = false;
        if (stopped) return;
        gate(was ? 'Connection lost. Reconnecting\u2026' : 'Cannot reach the game. Retrying\u2026');
        setTimeout(connect, 2000);
    };
}

function hello(pin) {
    pinSent = !!pin;
    send({ t: 'hello', protocol: 2, pin: pin, w: vpW(), h: vpH() });
}

function send(o) {
    if (ws && ws.readyState === 1) ws.send(JSON.stringify(o));
}

const vpW = () => Math.round(innerWidth * (devicePixelRatio || 1));
const vpH = () => Math.round(innerHeight * (devicePixelRatio || 1));

function gate(msg, askPin, retry) {
    $('gate').hidden = !msg;
    $('gateMsg').textContent = msg || '';
    $('pinForm').hidden = !askPin;
    $('retryBtn').hidden = !retry;
    if (askPin) { $('pinIn').value = ''; $('pinIn').focus(); }
}

$('pinForm').onsubmit = e => {
    e.preventDefault();
    const pin = $('pinIn').value.trim();
    if (!pin) return;
    if (ws && ws.readyState === 1) { gate('Checking the PIN\u2026'); hello(pin); } else connect();
};
$('retryBtn').onclick = connect;

const DENIED = {
    full: 'The game already has as many devices connected as it allows. Disconnect one, or raise "max clients" in the game\'s CBD settings.',
    lan: 'The game only accepts devices on its local network. Join the same Wi-Fi, or turn off "LAN only" in the game.',
    protocol: 'This page and the mod do not speak the same protocol version. Reload the page.'
};

function onJson(m) {
    switch (m.t) {
        case 'welcome':
            authed = true;
            gate(null);
            settings = m.settings || {};
            layouts = m.layouts || [];
            actions = m.actions || [];
            if (m.layout) layout = m.layout;
            editing = null; selected = null; $('editbar').hidden = true;
            $('chatLog').textContent = '';
            (m.chat || []).forEach(addChat);
            display = m.display; hotbar = m.hotbar;
            screen = m.screen || { open: false, title: '' };
            $('about').textContent = 'Mod ' + (m.version || '?') + ' on ' + (m.loader || '?');
            applyAll();
            break;
        case 'denied':
            if (m.reason === 'pin') {
                gate(pinSent ? 'Wrong PIN. Try again.' : 'Enter the PIN shown in the game.', true);
            } else {
                stopped = true;
                gate(DENIED[m.reason] || ('Refused: ' + m.reason), false, true);
            }
            break;
        case 'config':
            if (m.settings) settings = m.settings;
            if (m.layouts) layouts = m.layouts;
            if (m.layout) layout = m.layout;
            applyAll();
            break;
        case 'actions': actions = m.entries || []; fillActionSelects(); break;
        case 'screen': setScreen(m.screen || { open: false }); break;
        case 'chatLine': addChat(m.runs); break;
        case 'suggestions': showSuggestions(m); break;
        case 'display': display = m.display; renderDisplay(); break;
        case 'status': lastStatus = m; if (m.hotbar) { hotbar = m.hotbar; renderHotbar(); } renderStatus(); break;
        case 'pong': pageRtt = Math.round(performance.now() - pingAt); renderStatus(); break;
    }
}

setInterval(() => { if (authed) { pingAt = performance.now(); send({ t: 'ping' }); } }, 4000);

function applyAll() {
    // A latched toggle that left with its layout lets go of its action.
    for (const [id, a] of latched) {
        if (!layout || !(layout.elements || []).some(e => e.id === id)) { latched.delete(id); act(a, false); }
    }
    renderControls();
    placeChat();
    renderHotbar();
    renderStatus();
    renderDisplay();
    renderLayouts();
    renderSettings();
    setScreen(screen, true);
}

// ------------------------------------------------------------------ video

let drawChain = Promise.resolve(), framesDrawn = 0, pageFps = 0;
setInterval(() => { pageFps = framesDrawn; framesDrawn = 0; }, 1000);

function decode(blob) {
    if (window.createImageBitmap) return createImageBitmap(blob);
    return new Promise((ok, fail) => {
        const img = new Image(), url = URL.createObjectURL(blob);
        img.onload = () => { URL.revokeObjectURL(url); ok(img); };
        img.onerror = () => { URL.revokeObjectURL(url); fail(); };
        img.src = url;
    });
}

function onFrame(buf) {
    if (buf.byteLength < 9) return;
    const d = new DataView(buf);
    if (d.getUint8(0) !== 1) return;
    const id = d.getUint32(1), w = d.getUint16(5), h = d.getUint16(7);
    const blob = new Blob([new Uint8Array(buf, 9)], { type: 'image/jpeg' });
    // Drawn in arrival order; the ack goes out once drawn (or failed), so the server never stalls.
    drawChain = drawChain.then(() => decode(blob)).then(img => {
        if (canvas.width !== w || canvas.height !== h) {
            canvas.width = w; canvas.height = h;
        }
        if (frameW !== w || frameH !== h) { frameW = w; frameH = h; fitVideo(); renderHotbar(); }
        ctx2d.drawImage(img, 0, 0, w, h);
        if (img.close) img.close();
        framesDrawn++;
    }).catch(() => {}).then(() => ack(id));
}

function fitVideo() {
    if (!frameW || !frameH) { vr = { x: 0, y: 0, w: W, h: H }; return; }
    const s = Math.min(W / frameW, H / frameH), w = frameW * s, h = frameH * s;
    vr = { x: (W - w) / 2, y: (H - h) / 2, w: w, h: h };
}

// A page point as a 0..1 point of the game window (the video keeps its aspect ratio).
function norm(x, y) {
    return [Math.min(1, Math.max(0, (x - vr.x) / vr.w)), Math.min(1, Math.max(0, (y - vr.y) / vr.h))];
}

// ------------------------------------------------------------------ binary packets

function bin(n, fill) {
    if (!authed || !ws || ws.readyState !== 1) return;
    const b = new ArrayBuffer(n);
    fill(new DataView(b));
    ws.send(b);
}
const xy = (d, at, p) => { d.setFloat32(at, p[0]); d.setFloat32(at + 4, p[1]); };
const sendStick = (fwd, right) => bin(9, d => { d.setUint8(0, 1); xy(d, 1, [fwd, right]); });
const sendLook = (dx, dy) => bin(9, d => { d.setUint8(0, 2); xy(d, 1, [dx, dy]); });
const sendTap = p => bin(9, d => { d.setUint8(0, 4); xy(d, 1, p); });
const sendPhase = (type, phase, p) => bin(10, d => { d.setUint8(0, type); d.setUint8(1, phase); xy(d, 2, p); });
const sendSlot = s => bin(2, d => { d.setUint8(0, 6); d.setUint8(1, s); });
const sendScroll = (p, amount) => bin(13, d => { d.setUint8(0, 8); xy(d, 1, p); d.setFloat32(9, amount); });
const sendClose = () => bin(1, d => d.setUint8(0, 10));
const ack = id => bin(5, d => { d.setUint8(0, 9); d.setInt32(1, id | 0); });

function sendAction(id, on) {
    const u = enc.encode(id);
    bin(4 + u.length, d => {
        d.setUint8(0, 3); d.setUint8(1, on ? 1 : 0); d.setUint16(2, u.length);
        new Uint8Array(d.buffer).set(u, 4);
    });
}

// Counts holders so two controls bound to one action do not release each other.
function act(id, on) {
    if (!id) return;
    const n = (held.get(id) || 0) + (on ? 1 : -1);
    if (n <= 0) held.delete(id); else held.set(id, n);
    if (on && n === 1) sendAction(id, true);
    if (!on && n === 0) sendAction(id, false);
}

// Look deltas as a fraction of the screen's longer side; the server multiplies by 1000 * sensitivity.
function look(dx, dy) {
    const s = Math.max(W, H);
    if (dx || dy) sendLook(dx / s, dy / s);
}

function buzz() {
    if (settings.haptics && navigator.vibrate) navigator.vibrate(12);
}

// Ends every finger's control (used when a screen opens or the socket drops).
function releaseAll() {
    for (const h of [...pointers.values()]) h.up();
    pointers.clear();
}

function resetInput() {
    releaseAll();
    held.clear();
    latched.clear();
    renderControls();
}

// ------------------------------------------------------------------ controls

// Anchor point plus offset; x, y, size and height are fractions of the screen's shorter side,
// times the layout's scale. The element's centre sits at anchor + (x, y).
function geom(el, lay) {
    const parts = (el.anchor || 'BOTTOM_RIGHT').split('_');
    const v = parts[0], h = parts[1] || 'CENTER';
    const u = Math.min(W, H) * (lay.scale || 1);
    const ax = h === 'LEFT' ? 0 : h === 'RIGHT' ? W : W / 2;
    const ay = v === 'TOP' ? 0 : v === 'BOTTOM' ? H : H / 2;
    const w = el.size * u, hh = (el.height > 0 ? el.height : el.size) * u;
    return { cx: ax + el.x * u, cy: ay + el.y * u, w: w, h: hh, u: u, ax: ax, ay: ay };
}

function actionLabel(id) {
    const a = actions.find(e => e.id === id);
    return a ? a.label : (id || '').replace(/^[a-z]+:/, '');
}

function caption(el) {
    if (el.label) return el.label;
    if (el.type === 'THUMBSTICK' || el.type === 'DPAD') return '';
    if (el.type === 'LOOK_PAD') return 'Look';
    return ICON[el.icon] || actionLabel(el.action);
}

function place(n, g) {
    n.style.left = (g.cx - g.w / 2) + 'px';
    n.style.top = (g.cy - g.h / 2) + 'px';
    n.style.width = g.w + 'px';
    n.style.height = g.h + 'px';
    n.style.fontSize = Math.max(10, Math.min(g.w, g.h) * 0.26) + 'px';
}

function renderControls() {
    surface.textContent = '';
    nodes.clear();
    const lay = editing || layout;
    if (!lay || (screen.open && !editing)) return;
    for (const el of lay.elements || []) {
        if (!el.visible && !editing) continue;
        const n = document.createElement('div');
        n.className = 'ctl t-' + el.type + (lay.showOutlines || editing ? ' outline' : '') +
            (el.visible ? '' : ' ghost') + (el === selected ? ' sel' : '') + (latched.has(el.id) ? ' on' : '');
        n.style.opacity = (el.opacity == null ? 0.75 : el.opacity) * (lay.opacity == null ? 1 : lay.opacity);
        if (editing && !el.visible) n.style.opacity = 0.35;
        if (el.type === 'THUMBSTICK') n.innerHTML = '<i class="knob"></i>';
        if (el.type === 'DPAD') {
            n.innerHTML = '<i class="dp u">\u25b2</i><i class="dp d">\u25bc</i><i class="dp l">\u25c0</i><i class="dp r">\u25b6</i>' +
                (el.centerAction ? '<i class="dp c">\u25cf</i>' : '');
        }
        n.appendChild(document.createTextNode(caption(el)));
        place(n, geom(el, lay));
        surface.appendChild(n);
        nodes.set(el.id, n);
    }
}

// The topmost control under a point (LABELs and hidden ones only count while editing).
function hit(lay, x, y) {
    if (!lay || (screen.open && !editing)) return null;
    const els = lay.elements || [];
    for (let i = els.length - 1; i >= 0; i--) {
        const el = els[i];
        if (!editing && (!el.visible || el.type === 'LABEL')) continue;
        const g = geom(el, lay), grow = !editing && el.type === 'THUMBSTICK' && el.dynamic ? 1.3 : 1;
        if (Math.abs(x - g.cx) <= g.w * grow / 2 && Math.abs(y - g.cy) <= g.h * grow / 2) return el;
    }
    return null;
}

function controlDown(e) {
    const el = hit(layout, e.clientX, e.clientY);
    if (!el) return null;
    const n = nodes.get(el.id), g = geom(el, layout);
    buzz();
    switch (el.type) {
        case 'THUMBSTICK': return stick(el, n, g, e);
        case 'DPAD': return dpad(el, n, g, e);
        case 'TOGGLE': {
            const on = !latched.has(el.id);
            if (on) latched.set(el.id, el.action); else latched.delete(el.id);
            n.classList.toggle('on', on);
            act(el.action, on);
            return { up() {} };
        }
        case 'LOOK_PAD': {
            let lx = e.clientX, ly = e.clientY;
            n.classList.add('on');
            return {
                move(ev) { look(ev.clientX - lx, ev.clientY - ly); lx = ev.clientX; ly = ev.clientY; },
                up() { n.classList.remove('on'); }
            };
        }
        default: return button(el, n);
    }
}

// A press in the middle of a stick or D-pad holds its centreAction until that finger lifts.
function centrePress(el, g, e) {
    const on = !!el.centerAction && Math.hypot(e.clientX - g.cx, e.clientY - g.cy) < g.w / 2 * Math.max(0.3, el.deadzone || 0);
    if (on) act(el.centerAction, true);
    return on;
}

function stick(el, n, g, e) {
    const r = g.w / 2, dz = el.deadzone || 0, centre = centrePress(el, g, e), knob = n.firstChild;
    const ox = el.dynamic ? e.clientX : g.cx, oy = el.dynamic ? e.clientY : g.cy;
    if (el.dynamic) { n.style.left = (ox - r) + 'px'; n.style.top = (oy - g.h / 2) + 'px'; }
    n.classList.add('on');
    const move = ev => {
        let dx = (ev.clientX - ox) / r, dy = (ev.clientY - oy) / r;
        const len = Math.hypot(dx, dy);
        if (len > 1) { dx /= len; dy /= len; }
        knob.style.transform = 'translate(' + dx * r + 'px,' + dy * r + 'px)';
        // Outside the dead zone the deflection is rescaled so it starts from zero at its edge.
        const m = Math.min(1, len), k = m <= dz ? 0 : (m - dz) / (1 - dz) / m;
        sendStick(-dy * k || 0, dx * k || 0);
    };
    move(e);
    return {
        move: move,
        up() {
            sendStick(0, 0);
            knob.style.transform = '';
            n.classList.remove('on');
            place(n, g);
            if (centre) act(el.centerAction, false);
        }
    };
}

function dpad(el, n, g, e) {
    const r = g.w / 2, centre = centrePress(el, g, e);
    let pf = 0, ps = 0;
    const move = ev => {
        const dx = (ev.clientX - g.cx) / r, dy = (ev.clientY - g.cy) / r, len = Math.hypot(dx, dy);
        let f = 0, s = 0;
        if (len >= Math.max(el.deadzone || 0, 0.15)) {
            // Eight directions: an axis counts once the finger is more than 22.5 degrees towards it.
            f = -dy / len > 0.38 ? 1 : -dy / len < -0.38 ? -1 : 0;
            s = dx / len > 0.38 ? 1 : dx / len < -0.38 ? -1 : 0;
        }
        if (f === pf && s === ps) return;
        pf = f; ps = s;
        sendStick(f, s);
        n.querySelector('.u').classList.toggle('on', f > 0);
        n.querySelector('.d').classList.toggle('on', f < 0);
        n.querySelector('.l').classList.toggle('on', s < 0);
        n.querySelector('.r').classList.toggle('on', s > 0);
    };
    move(e);
    return {
        move: move,
        up() {
            if (pf || ps) sendStick(0, 0);
            n.querySelectorAll('.on').forEach(x => x.classList.remove('on'));
            if (centre) act(el.centerAction, false);
        }
    };
}

function button(el, n) {
    n.classList.add('on');
    if (!el.longPressAction) {
        act(el.action, true);
        return { up() { act(el.action, false); n.classList.remove('on'); } };
    }
    // With a long-press action the short action waits for the release, so only one of them fires.
    let long = false;
    const timer = setTimeout(() => { long = true; act(el.longPressAction, true); buzz(); }, settings.longPressMs || 400);
    return {
        up() {
            clearTimeout(timer);
            n.classList.remove('on');
            if (long) act(el.longPressAction, false);
            else { act(el.action, true); setTimeout(() => act(el.action, false), 100); }
        }
    };
}

// ------------------------------------------------------------------ the world

function slotAt(p) {
    const hb = hotbar;
    if (!hb || !hb.available || !hb.width) return -1;
    if (p[0] < hb.left || p[0] >= hb.left + hb.width || p[1] < hb.top || p[1] > hb.top + hb.height) return -1;
    // 182 GUI pixels wide with 20-pixel slots, as HotbarHitTest measures it.
    return Math.min(8, Math.floor((p[0] - hb.left) / hb.width * 182 / 20));
}

// Free screen: a drag looks around, a short tap taps, a still long hold becomes a hold (mining).
function worldDown(e) {
    const sx = e.clientX, sy = e.clientY;
    let lx = sx, ly = sy, cx = sx, cy = sy, mode = 'wait';
    const timer = setTimeout(() => {
        if (mode !== 'wait') return;
        mode = 'hold';
        sendPhase(5, 0, norm(cx, cy));
        buzz();
    }, settings.longPressMs || 400);
    return {
        move(ev) {
            cx = ev.clientX; cy = ev.clientY;
            if (mode === 'wait' && Math.hypot(cx - sx, cy - sy) > 10) { mode = 'look'; clearTimeout(timer); }
            if (mode === 'look') { look(cx - lx, cy - ly); lx = cx; ly = cy; }
            else if (mode === 'hold') sendPhase(5, 1, norm(cx, cy));
        },
        up() {
            clearTimeout(timer);
            if (mode === 'hold') sendPhase(5, 2, norm(cx, cy));
            if (mode !== 'wait') return;
            const p = norm(cx, cy), slot = settings.showHotbarTouchGuide ? slotAt(p) : -1;
            if (slot >= 0) { sendSlot(slot); buzz(); } else sendTap(p);
        }
    };
}

function renderHotbar() {
    const box = $('hotbar'), hb = hotbar;
    const show = !!(settings.showHotbarTouchGuide && hb && hb.available && hb.width && !screen.open && !editing);
    box.hidden = !show;
    if (!show) return;
    fitVideo();
    box.style.left = (vr.x + hb.left * vr.w) + 'px';
    box.style.top = (vr.y + hb.top * vr.h) + 'px';
    box.style.width = (hb.width * vr.w) + 'px';
    box.style.height = (hb.height * vr.h) + 'px';
    if (box.children.length !== 9) box.innerHTML = '<i></i>'.repeat(9);
    [...box.children].forEach((c, i) => c.classList.toggle('s', i === hb.selected));
}

// ------------------------------------------------------------------ open screens

const screenPts = new Map();
let scrolling = false, scrollAcc = 0, scrollY = 0;
const avg = () => {
    let x = 0, y = 0;
    for (const p of screenPts.values()) { x += p[0]; y += p[1]; }
    return [x / screenPts.size, y / screenPts.size];
};

// One finger is the mouse (press, drag, release); two fingers dragging scroll the wheel.
function screenDown(e) {
    const id = e.pointerId;
    screenPts.set(id, [e.clientX, e.clientY]);
    if (screenPts.size === 1) {
        scrolling = false;
        sendPhase(7, 0, norm(e.clientX, e.clientY));
    } else if (!scrolling) {
        const first = [...screenPts.values()][0];
        sendPhase(7, 2, norm(first[0], first[1]));
        scrolling = true; scrollAcc = 0; scrollY = avg()[1];
    }
    return {
        move(ev) {
            screenPts.set(id, [ev.clientX, ev.clientY]);
            if (!scrolling) return sendPhase(7, 1, norm(ev.clientX, ev.clientY));
            const a = avg();
            scrollAcc += a[1] - scrollY; scrollY = a[1];
            while (Math.abs(scrollAcc) >= 30) {
                const s = Math.sign(scrollAcc);
                sendScroll(norm(a[0], a[1]), s);
                scrollAcc -= 30 * s;
            }
        },
        up() {
            const p = screenPts.get(id);
            screenPts.delete(id);
            if (!scrolling) sendPhase(7, 2, norm(p[0], p[1]));
            else if (screenPts.size) scrollY = avg()[1];
            if (!screenPts.size) scrolling = false;
        }
    };
}

surface.addEventListener('wheel', e => {
    e.preventDefault();
    if (screen.open && e.deltaY) sendScroll(norm(e.clientX, e.clientY), -Math.sign(e.deltaY));
}, { passive: false });

function setScreen(s, force) {
    const changed = !!s.open !== !!screen.open;
    screen = s;
    if (changed) releaseAll();
    $('guibar').hidden = !(screen.open && settings.showGuiBar);
    $('scrTitle').textContent = screen.title || '';
    if (changed || force) { renderControls(); renderHotbar(); }
}

$('scrForm').onsubmit = e => {
    e.preventDefault();
    const text = $('scrIn').value;
    if (text) send({ t: 'screenText', text: text });
    $('scrIn').value = '';
};
$('scrKeys').onclick = e => {
    const k = e.target.dataset && e.target.dataset.key;
    if (k) { send({ t: 'screenKey', key: k }); buzz(); }
};
$('scrClose').onclick = () => { sendClose(); buzz(); };

// ------------------------------------------------------------------ pointer routing

surface.addEventListener('pointerdown', e => {
    e.preventDefault();
    if (!authed && !editing) return;
    try { surface.setPointerCapture(e.pointerId); } catch (err) { /* pointer already gone */ }
    const h = editing ? editDown(e) : screen.open ? screenDown(e) : (controlDown(e) || worldDown(e));
    if (h) pointers.set(e.pointerId, h);
});
surface.addEventListener('pointermove', e => {
    const h = pointers.get(e.pointerId);
    if (h && h.move) h.move(e);
});
const pointerEnd = e => {
    const h = pointers.get(e.pointerId);
    if (!h) return;
    pointers.delete(e.pointerId);
    h.up();
};
['pointerup', 'pointercancel', 'lostpointercapture'].forEach(t => surface.addEventListener(t, pointerEnd));
document.addEventListener('contextmenu', e => e.preventDefault());

// ------------------------------------------------------------------ chat

function addChat(runs) {
    if (!runs || !runs.length) return;
    const log = $('chatLog'), line = document.createElement('div');
    for (const r of runs) {
        const s = document.createElement('span');
        s.textContent = r.t;
        if (r.c) s.style.color = r.c;
        if (r.b) s.style.fontWeight = 'bold';
        if (r.i) s.style.fontStyle = 'italic';
        const deco = (r.u ? ' underline' : '') + (r.s ? ' line-through' : '');
        if (deco) s.style.textDecoration = deco;
        if (r.o) s.className = 'obf';
        line.appendChild(s);
    }
    const atEnd = log.scrollTop + log.clientHeight >= log.scrollHeight - 4;
    log.appendChild(line);
    while (log.children.length > 100) log.firstChild.remove();
    if (atEnd || !chatOpen) log.scrollTop = log.scrollHeight;
}

// Obfuscated runs keep their length but show changing characters, as in the game.
setInterval(() => {
    document.querySelectorAll('.obf').forEach(s => {
        s.textContent = s.textContent.replace(/\S/g, () => String.fromCharCode(33 + Math.floor(Math.random() * 94)));
    });
}, 150);

function placeChat() {
    const c = $('chat'), a = settings.chatAnchor || 'TOP_LEFT';
    c.style.width = ((settings.chatWidth || 0.42) * 100) + 'vw';
    c.style.height = ((settings.chatHeight || 0.3) * 100) + 'vh';
    c.style.top = a.startsWith('TOP') ? '0' : '';
    c.style.bottom = a.startsWith('BOTTOM') ? '0' : '';
    c.style.left = a.endsWith('LEFT') ? '0' : '';
    c.style.right = a.endsWith('RIGHT') ? '0' : '';
}

function setChatOpen(open) {
    chatOpen = open;
    $('chat').classList.toggle('open', open);
    $('chatBtn').classList.toggle('on', open);
    if (!open) { $('sugg').hidden = true; $('chatIn').blur(); }
    const log = $('chatLog');
    log.scrollTop = log.scrollHeight;
}
$('chatBtn').onclick = () => setChatOpen(!chatOpen);

let suggestTimer = 0;
function requestSuggest() {
    const inp = $('chatIn'), v = inp.value;
    clearTimeout(suggestTimer);
    if (!v.startsWith('/')) { $('sugg').hidden = true; return; }
    suggestTimer = setTimeout(() => send({ t: 'suggest', text: v, cursor: inp.selectionStart == null ? v.length : inp.selectionStart }), 120);
}
$('chatIn').oninput = requestSuggest;

function showSuggestions(m) {
    const list = $('sugg'), inp = $('chatIn'), items = m.items || [];
    list.textContent = '';
    list.hidden = !(chatOpen && items.length && inp.value.startsWith('/'));
    if (list.hidden) return;
    for (const item of items) {
        const li = document.createElement('li');
        li.textContent = item;
        li.onpointerdown = ev => {
            ev.preventDefault();
            const v = inp.value;
            inp.value = v.slice(0, m.start) + item + v.slice(m.end);
            const at = m.start + item.length;
            inp.focus();
            inp.setSelectionRange(at, at);
            requestSuggest();
        };
        list.appendChild(li);
    }
}

$('chatForm').onsubmit = e => {
    e.preventDefault();
    const text = $('chatIn').value.trim();
    if (text) send({ t: 'chatSend', text: text });
    clearTimeout(suggestTimer);
    $('chatIn').value = '';
    $('sugg').hidden = true;
};

// ------------------------------------------------------------------ status

function renderStatus() {
    const box = $('status'), s = lastStatus;
    box.hidden = !settings.showDebugOverlay || !authed;
    if (box.hidden) return;
    box.textContent = s
        ? s.fps + ' fps \u00b7 ' + s.kbps + ' kbps \u00b7 ' + s.rttMs + ' ms \u00b7 game ' + s.gameFps + ' fps \u00b7 ' +
          s.clients + (s.clients === 1 ? ' device' : ' devices') + (s.mining ? ' \u00b7 mining' : '') +
          (s.inWorld ? '' : ' \u00b7 no world') + ' \u00b7 ping ' + pageRtt + ' ms'
        : 'drawn ' + pageFps + ' fps \u00b7 ping ' + pageRtt + ' ms';
}

// ------------------------------------------------------------------ form helpers

const words = k => k.replace(/([A-Z])/g, ' $1').replace(/^./, c => c.toUpperCase());

// One labelled input for a value: checkbox, number, text, a fixed choice or an action.
function field(key, value, kind, onChange) {
    const label = document.createElement('label');
    label.className = 'f';
    label.append(words(key) + ' ');
    let inp;
    if (kind === 'action' || kind === 'action?' || CHOICES[key]) {
        inp = document.createElement('select');
        if (CHOICES[key]) CHOICES[key].forEach(c => inp.add(new Option(c, c)));
        else fillActions(inp, kind === 'action?');
        if (value != null && ![...inp.options].some(o => o.value === value)) inp.add(new Option(value, value));
        inp.value = value == null ? '' : value;
    } else {
        inp = document.createElement('input');
        if (typeof value === 'boolean') { inp.type = 'checkbox'; inp.checked = value; }
        else if (typeof value === 'number') { inp.type = 'number'; inp.step = FLOATS.has(key) ? 'any' : '1'; inp.value = value; }
        else inp.value = value == null ? '' : value;
    }
    inp.dataset.key = key;
    inp.disabled = READ_ONLY.has(key);
    if (onChange) inp.onchange = () => onChange(readField(inp, value));
    label.appendChild(inp);
    return label;
}

function readField(inp, old) {
    if (inp.type === 'checkbox') return inp.checked;
    if (typeof old === 'number') {
        const v = parseFloat(inp.value);
        if (!isFinite(v)) return old;
        return FLOATS.has(inp.dataset.key) ? v : Math.round(v);
    }
    return inp.value === '' && inp.tagName === 'SELECT' ? null : inp.value;
}

function fillActions(sel, optional) {
    const cur = sel.value;
    sel.textContent = '';
    if (optional) sel.add(new Option('(none)', ''));
    for (const a of actions) sel.add(new Option(a.label + (a.category && a.category !== 'CBD' ? ' \u2013 ' + a.category : ''), a.id));
    if (cur) sel.value = cur;
}

function fillActionSelects() {
    fillActions($('addAction'), false);
    if (selected) renderSelected();
}

// ------------------------------------------------------------------ menu: settings

function renderSettings() {
    const form = $('setForm');
    form.textContent = '';
    for (const k of Object.keys(settings)) form.appendChild(field(k, settings[k]));
}

$('setApply').onclick = () => {
    const next = Object.assign({}, settings);
    $('setForm').querySelectorAll('[data-key]').forEach(inp => {
        const k = inp.dataset.key;
        if (!READ_ONLY.has(k)) next[k] = readField(inp, settings[k]);
    });
    settings = next;
    send({ t: 'setSettings', settings: next });
    applyAll();
};

// ------------------------------------------------------------------ menu: layouts

function renderLayouts() {
    const sel = $('lySel'), cur = sel.value;
    sel.textContent = '';
    layouts.forEach(n => sel.add(new Option(n, n)));
    sel.value = layouts.includes(cur) ? cur : (settings.activeLayout || '');
    $('lyActive').textContent = layout ? layout.name : '';
}

const lyPicked = () => $('lySel').value;
const lyNew = () => $('lyName').value.trim();
$('lyUse').onclick = () => send({ t: 'setLayout', name: lyPicked() });
$('lyDelete').onclick = () => {
    if (layouts.length > 1 && confirm('Delete layout "' + lyPicked() + '"?')) send({ t: 'deleteLayout', name: lyPicked() });
};
$('lyRename').onclick = () => { if (lyNew()) send({ t: 'renameLayout', from: lyPicked(), to: lyNew() }); };
$('lyDup').onclick = () => { if (lyNew()) send({ t: 'duplicateLayout', from: lyPicked(), to: lyNew() }); };
$('lyReset').onclick = () => { if (confirm('Reset "' + (layout && layout.name) + '" to the default controls?')) send({ t: 'resetLayout' }); };
$('lyEdit').onclick = startEdit;

// ------------------------------------------------------------------ layout editor

function startEdit() {
    if (!layout) return;
    releaseAll();
    editing = JSON.parse(JSON.stringify(layout));
    selected = null;
    send({ t: 'getActions' });
    showMenu(false);
    $('edName').textContent = 'Editing ' + editing.name;
    const lp = $('edLayout');
    lp.textContent = '';
    for (const k of ['scale', 'opacity', 'showOutlines']) {
        lp.appendChild(field(k, editing[k], null, v => { editing[k] = v; renderControls(); }));
    }
    fillActions($('addAction'), false);
    $('editbar').hidden = false;
    renderSelected();
    renderControls();
    renderHotbar();
}

function stopEdit(save) {
    if (save) {
        send({ t: 'saveLayout', layout: editing });
        layout = editing;
    }
    editing = null;
    selected = null;
    $('editbar').hidden = true;
    renderControls();
    renderHotbar();
}
$('edSave').onclick = () => stopEdit(true);
$('edCancel').onclick = () => stopEdit(false);
$('edFlip').onclick = () => { edBottom = !edBottom; $('editbar').classList.toggle('bottom', edBottom); };

TYPES.forEach(t => $('addType').add(new Option(t, t)));
$('addBtn').onclick = () => {
    const type = $('addType').value, action = $('addAction').value || 'builtin:jump';
    const entry = actions.find(a => a.id === action);
    const el = {
        id: 'e' + Date.now().toString(36) + Math.random().toString(36).slice(2, 8),
        type: type, action: action, anchor: 'CENTER', x: 0, y: 0,
        size: type === 'THUMBSTICK' || type === 'DPAD' || type === 'LOOK_PAD' ? 0.36 : 0.15, height: -1,
        opacity: 0.75, visible: true, icon: entry ? entry.icon : '', label: type === 'LABEL' ? 'Label' : '',
        dynamic: type === 'THUMBSTICK', deadzone: 0.15
    };
    editing.elements.push(el);
    selected = el;
    renderSelected();
    renderControls();
};

const EL_FIELDS = [['type'], ['action', 'action'], ['longPressAction', 'action?'], ['centerAction', 'action?'],
    ['anchor'], ['x'], ['y'], ['size'], ['height'], ['opacity'], ['label'], ['visible'], ['dynamic'], ['deadzone']];

function renderSelected() {
    const box = $('edSel');
    box.textContent = '';
    if (!selected) { box.append('Tap a control to select it; drag to move it.'); return; }
    const el = selected;
    for (const f of EL_FIELDS) {
        const k = f[0];
        let v = el[k];
        if (v === undefined) v = k === 'height' ? -1 : f[1] ? null : k === 'dynamic' || k === 'visible' ? false : '';
        box.appendChild(field(k, v, f[1], val => {
            el[k] = val;
            if (k === 'action') {
                const entry = actions.find(a => a.id === val);
                if (entry) el.icon = entry.icon;
            }
            renderControls();
        }));
    }
    const del = document.createElement('button');
    del.textContent = 'Delete control';
    del.onclick = () => {
        editing.elements = editing.elements.filter(x => x !== el);
        selected = null;
        renderSelected();
        renderControls();
    };
    box.appendChild(del);
}

// Snaps to another control's line within 0.02, else to a 0.01 grid.
function snap(v, key, el) {
    for (const o of editing.elements) {
        if (o !== el && o.anchor === el.anchor && Math.abs(o[key] - v) < 0.02) return o[key];
    }
    return Math.round(v * 100) / 100;
}

function editDown(e) {
    const el = hit(editing, e.clientX, e.clientY);
    if (selected !== el) { selected = el; renderSelected(); renderControls(); }
    if (!el) return null;
    const g = geom(el, editing), offX = e.clientX - g.cx, offY = e.clientY - g.cy;
    return {
        move(ev) {
            let x = (ev.clientX - offX - g.ax) / g.u, y = (ev.clientY - offY - g.ay) / g.u;
            if (settings.snapToGrid) { x = snap(x, 'x', el); y = snap(y, 'y', el); }
            el.x = Math.max(-4, Math.min(4, x));
            el.y = Math.max(-4, Math.min(4, y));
            place(nodes.get(el.id), geom(el, editing));
        },
        up() { renderSelected(); }
    };
}

// ------------------------------------------------------------------ menu: display

function renderDisplay() {
    const d = display;
    if (!d) return;
    $('dispNow').textContent = d.width + ' \u00d7 ' + d.height + (d.fullscreen ? ' (fullscreen)' : ' (window)');
    $('dispFull').checked = !!d.fullscreen;
    const box = $('dispPresets');
    box.textContent = '';
    for (const p of d.presets || []) {
        const b = document.createElement('button');
        b.textContent = p.name + ' (' + p.width + '\u00d7' + p.height + ')';
        b.onclick = () => send({ t: 'setDisplay', width: p.width, height: p.height });
        box.appendChild(b);
    }
}
$('dispFull').onchange = () => send({ t: 'setDisplay', fullscreen: $('dispFull').checked });

// ------------------------------------------------------------------ menu

function showMenu(open) {
    $('menu').hidden = !open;
    if (open) { renderSettings(); renderLayouts(); renderDisplay(); }
}
$('menuBtn').onclick = () => showMenu($('menu').hidden);
$('menuClose').onclick = () => showMenu(false);
document.querySelectorAll('[data-tab]').forEach(b => {
    b.onclick = () => document.querySelectorAll('.tab').forEach(t => { t.hidden = t.id !== b.dataset.tab; });
});

// ------------------------------------------------------------------ resize and start

let viewportTimer = 0;
addEventListener('resize', () => {
    W = innerWidth; H = innerHeight;
    fitVideo();
    renderControls();
    renderHotbar();
    clearTimeout(viewportTimer);
    viewportTimer = setTimeout(() => { if (authed) send({ t: 'viewport', w: vpW(), h: vpH() }); }, 200);
});

placeChat();
connect();
