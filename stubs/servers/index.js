// The stand-in servers' front: one https (:443) and one http (:80) listener on $STANDIN_ADDR (127.0.0.1 by
// default), handing each request and websocket upgrade to the module in sites/*.js whose exported `hosts` holds the
// request's host name (a string, or a RegExp that matches it). Started by standins.sh, which makes the certificate
// in .run/ first. A module exports { hosts, handle(req, res), upgrade(req, socket, head)?, start()? }.
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');

const addr = process.env.STANDIN_ADDR || '127.0.0.1';
const runDir = path.join(__dirname, '.run');
const sitesDir = path.join(__dirname, 'sites');

const sites = fs.readdirSync(sitesDir).filter((f) => f.endsWith('.js')).sort()
  .map((f) => Object.assign({ file: f }, require(path.join(sitesDir, f))));

function siteFor(req) {
  const host = String(req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
  return sites.find((s) => s.hosts.some((h) => (h instanceof RegExp ? h.test(host) : h === host)));
}

async function onRequest(req, res) {
  const site = siteFor(req);
  console.log(new Date().toISOString(), req.method, req.headers.host, req.url, '->', site ? site.file : 'none');
  if (!site) {
    res.writeHead(404, { 'Content-Type': 'text/plain' });
    res.end('no stand-in for host ' + req.headers.host + '\n');
    return;
  }
  try {
    await site.handle(req, res);
  } catch (e) {
    console.error(site.file, e);
    if (!res.headersSent) res.writeHead(500, { 'Content-Type': 'text/plain' });
    res.end(String(e && e.message) + '\n');
  }
}

function onUpgrade(req, socket, head) {
  const site = siteFor(req);
  console.log(new Date().toISOString(), 'UPGRADE', req.headers.host, req.url, '->', site ? site.file : 'none');
  if (!site || !site.upgrade) {
    socket.destroy();
    return;
  }
  site.upgrade(req, socket, head);
}

function listen(server, port) {
  return new Promise((resolve, reject) => {
    server.once('error', reject);
    server.listen(port, addr, resolve);
  });
}

(async () => {
  for (const site of sites) {
    if (site.start) await site.start();
  }
  const tls = {
    key: fs.readFileSync(path.join(runDir, 'server.key')),
    cert: fs.readFileSync(path.join(runDir, 'server.crt')),
  };
  const servers = [https.createServer(tls, onRequest), http.createServer(onRequest)];
  for (const s of servers) s.on('upgrade', onUpgrade);
  await listen(servers[0], 443);
  await listen(servers[1], 80);
  console.log('stand-ins listening on', addr, ':443 and :80:', sites.map((s) => s.file).join(' '));
  fs.writeFileSync(path.join(runDir, 'ready'), String(process.pid));
})().catch((e) => {
  console.error(e);
  process.exit(1);
});
