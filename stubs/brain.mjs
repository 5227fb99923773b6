// Stand-in for the workbench's "phone brain" runtime (the app's BrainRunner starts it), which can't
// be had here. The app downloads it from the server's /api/workbench/manifest and runs it with node:
//   node brain.mjs --plugins DIR --data DIR
// It listens on 127.0.0.1 (a free port, printed as the first line {"port": N}), exits when its stdin
// closes (the app is gone), and does what BrainRunner's calls need:
//   GET  /plugins       meta of each DIR/*.mjs plugin (its `meta` export; key = file name without .mjs)
//   POST /reply         one model call relayed to payload.apiUrl/chat/completions with apiKey and model;
//                       the plugins run first (inject / apply(ctx, config) with the saved plugin config)
//   POST /reply/stream  the same, streamed: one JSON line per piece {"t":"r"|"d","s":...}, then {"t":"end","reply":{...}}
//   POST /balance       the model account's balance (apiUrl without /v1 + /user/balance)
//   POST /tool/web_search  searches its own small page list below (no web here)
import http from 'node:http';
import fs from 'node:fs';
import path from 'node:path';
import { pathToFileURL } from 'node:url';

const arg = (k, d) => { const i = process.argv.indexOf(k); return i > 0 ? process.argv[i + 1] : d; };
const PLUGINS = arg('--plugins', './plugins');
const DATA = arg('--data', './data');

// The small page list web_search answers from.
const PAGES = [
  { title: 'Node.js ES 模块', url: 'https://nodejs.org/api/esm.html', snippet: 'export / import 语法，.mjs 文件按 ES 模块加载。' },
  { title: 'OpenAI 式工具调用', url: 'https://platform.openai.com/docs/guides/function-calling', snippet: 'tools 数组里写函数名和参数，模型回 tool_calls。' },
  { title: '峰谷电价说明', url: 'https://example.org/peak', snippet: '高峰 09:00–12:00、14:00–18:00，其余为谷时。' },
];

async function loadPlugins() {
  const out = [];
  let files = [];
  try { files = fs.readdirSync(PLUGINS).filter((f) => f.endsWith('.mjs')).sort(); } catch { }
  let config = {};
  try { config = JSON.parse(fs.readFileSync(path.join(DATA, 'plugin-config.json'), 'utf8')); } catch { }
  for (const file of files) {
    const full = path.join(PLUGINS, file);
    const key = file.replace(/\.mjs$/, '');
    try {
      const mod = await import(pathToFileURL(full).href + '?v=' + fs.statSync(full).mtimeMs);
      const defaults = {};
      for (const f of mod.meta?.ui || []) if (f.key) defaults[f.key] = f.default;
      out.push({ key, file, mod, config: { ...defaults, ...(config[key] || {}) } });
    } catch (e) {
      out.push({ key, file, error: String(e.message || e) });
    }
  }
  return out;
}

function metaOf(p) {
  const m = p.mod?.meta || {};
  return { key: p.key, file: p.file, label: m.label || m.name || p.key, desc: m.desc || '', who: m.who || m.author || '',
    version: String(m.version ?? ''), ui: Array.isArray(m.ui) ? m.ui : [], ...(p.error ? { error: p.error } : {}) };
}

// Plugins shape the request: inject adds to the system prompt, apply(ctx, config) may change ctx.messages.
async function runPlugins(messages) {
  const ctx = { messages };
  for (const p of await loadPlugins()) {
    if (!p.mod) continue;
    const inj = typeof p.mod.inject === 'function' ? p.mod.inject(p.config) : p.mod.inject;
    if (inj && messages[0]?.role === 'system') messages[0].content += '\n' + inj;
    if (typeof p.mod.apply === 'function') await p.mod.apply(ctx, p.config);
  }
  return ctx.messages;
}

async function modelCall(pl, stream) {
  if (!pl.apiUrl || !pl.apiKey || !pl.model) throw new Error('模型没配好');
  const body = { model: pl.model, messages: await runPlugins(pl.messages || []), max_tokens: pl.maxTokens, stream };
  if (pl.temperature != null) body.temperature = pl.temperature;
  if (Array.isArray(pl.tools) && pl.tools.length) body.tools = pl.tools;
  if (stream) body.stream_options = { include_usage: true };
  const r = await fetch(pl.apiUrl.replace(/\/+$/, '') + '/chat/completions', {
    method: 'POST', headers: { 'Content-Type': 'application/json', Authorization: 'Bearer ' + pl.apiKey }, body: JSON.stringify(body) });
  if (!r.ok) {
    const t = await r.text();
    let reason = t; try { reason = JSON.parse(t).error?.message || t; } catch { }
    throw new Error(reason || 'HTTP ' + r.status);
  }
  return r;
}

function replyOf(msg, usage) {
  const toolCalls = (msg.tool_calls || []).map((c) => {
    let args = {}; try { args = JSON.parse(c.function?.arguments || '{}'); } catch { }
    return { id: c.id, name: c.function?.name, args };
  });
  return { ok: true, text: msg.content || '', toolCalls, usage: usage || null, rawMessage: msg };
}

async function reply(pl) {
  const j = await (await modelCall(pl, false)).json();
  return replyOf(j.choices?.[0]?.message || {}, j.usage);
}

async function replyStream(pl, send) {
  const r = await modelCall(pl, true);
  const msg = { role: 'assistant', content: '', reasoning_content: '', tool_calls: [] };
  let usage = null, buf = '';
  const dec = new TextDecoder();
  for await (const chunk of r.body) {
    buf += dec.decode(chunk, { stream: true });
    let i;
    while ((i = buf.indexOf('\n')) >= 0) {
      const line = buf.slice(0, i).trim(); buf = buf.slice(i + 1);
      if (!line.startsWith('data:')) continue;
      const data = line.slice(5).trim();
      if (data === '[DONE]') continue;
      const j = JSON.parse(data);
      if (j.usage) usage = j.usage;
      const d = j.choices?.[0]?.delta || {};
      if (d.reasoning_content) { msg.reasoning_content += d.reasoning_content; send({ t: 'r', s: d.reasoning_content }); }
      if (d.content) { msg.content += d.content; send({ t: 'd', s: d.content }); }
      for (const tc of d.tool_calls || []) {
        const cur = msg.tool_calls[tc.index] ||= { id: '', type: 'function', function: { name: '', arguments: '' } };
        if (tc.id) cur.id = tc.id;
        if (tc.function?.name) cur.function.name += tc.function.name;
        if (tc.function?.arguments) cur.function.arguments += tc.function.arguments;
      }
    }
  }
  return replyOf(msg, usage);
}

async function balance(pl) {
  const base = String(pl.apiUrl || '').replace(/\/+$/, '').replace(/\/v1$/, '');
  const r = await fetch(base + '/user/balance', { headers: { Authorization: 'Bearer ' + pl.apiKey } });
  const j = await r.json();
  if (!r.ok) throw new Error(j.error?.message || 'HTTP ' + r.status);
  const b = (j.balance_infos || []).find((x) => x.currency === 'CNY') || (j.balance_infos || [])[0] || {};
  return { ok: true, total_balance: +b.total_balance || 0, granted_balance: +b.granted_balance || 0,
    topped_up_balance: +b.topped_up_balance || 0 };
}

function search(q) {
  const words = String(q || '').toLowerCase().split(/\s+/).filter(Boolean);
  return PAGES.filter((p) => words.some((w) => (p.title + p.snippet + p.url).toLowerCase().includes(w)));
}

const server = http.createServer(async (req, res) => {
  let raw = '';
  for await (const c of req) raw += c;
  const json = (o, status = 200) => { res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' }); res.end(JSON.stringify(o)); };
  try {
    const pl = raw.trim() ? JSON.parse(raw) : {};
    const route = req.method + ' ' + req.url.split('?')[0];
    if (route === 'GET /health') return json({ ok: true });
    if (route === 'GET /plugins') return json({ plugins: (await loadPlugins()).map(metaOf) });
    if (route === 'POST /reply') return json(await reply(pl).catch((e) => ({ ok: false, error: String(e.message || e) })));
    if (route === 'POST /balance') return json(await balance(pl).catch((e) => ({ ok: false, error: String(e.message || e) })));
    if (route === 'POST /tool/web_search') return json({ results: search(pl.query) });
    if (route === 'POST /reply/stream') {
      res.writeHead(200, { 'Content-Type': 'application/x-ndjson; charset=utf-8' });
      const send = (o) => res.write(JSON.stringify(o) + '\n');
      const end = await replyStream(pl, send).catch((e) => ({ ok: false, error: String(e.message || e) }));
      send({ t: 'end', reply: end });
      return res.end();
    }
    json({ ok: false, error: 'no such call: ' + route }, 404);
  } catch (e) {
    json({ ok: false, error: String(e.message || e) }, 500);
  }
});

server.listen(0, '127.0.0.1', () => console.log(JSON.stringify({ port: server.address().port })));
process.stdin.on('end', () => process.exit(0));
process.stdin.resume();
