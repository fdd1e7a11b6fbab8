// Small helpers shared by the stand-in sites (sites/*.js): reading a request's body, its JSON or multipart form,
// answering JSON, and the path and query of a request.
'use strict';
const busboy = require('busboy');

/** The whole body of a request, as a Buffer. */
function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

/** The body parsed as JSON; undefined when it is empty or not JSON. */
async function readJson(req) {
  const body = (await readBody(req)).toString('utf8');
  try {
    return body ? JSON.parse(body) : undefined;
  } catch (e) {
    return undefined;
  }
}

/** A multipart/form-data body: { fields: {name: value}, files: {name: {filename, mimeType, data}} }. */
function readMultipart(req) {
  return new Promise((resolve, reject) => {
    const fields = {};
    const files = {};
    let bb;
    try {
      bb = busboy({ headers: req.headers });
    } catch (e) {
      reject(e);
      return;
    }
    bb.on('field', (name, value) => { fields[name] = value; });
    bb.on('file', (name, stream, info) => {
      const chunks = [];
      stream.on('data', (c) => chunks.push(c));
      stream.on('end', () => {
        files[name] = { filename: info.filename, mimeType: info.mimeType, data: Buffer.concat(chunks) };
      });
    });
    bb.on('close', () => resolve({ fields, files }));
    bb.on('error', reject);
    req.pipe(bb);
  });
}

function sendJson(res, code, value) {
  const body = Buffer.from(JSON.stringify(value));
  res.writeHead(code, { 'Content-Type': 'application/json', 'Content-Length': body.length });
  res.end(body);
}

function sendData(res, code, data, type) {
  res.writeHead(code, { 'Content-Type': type || 'application/octet-stream', 'Content-Length': data.length });
  res.end(data);
}

/** The request's path (runs of '/' made one, trailing spaces and '/' dropped) and its query parameters. */
function target(req) {
  const q = req.url.indexOf('?');
  const raw = q < 0 ? req.url : req.url.slice(0, q);
  const p = decodeURIComponent(raw).replace(/\/+/g, '/').replace(/[\s/]+$/, '') || '/';
  return { path: p, query: new URLSearchParams(q < 0 ? '' : req.url.slice(q + 1)) };
}

module.exports = { readBody, readJson, readMultipart, sendJson, sendData, target };
