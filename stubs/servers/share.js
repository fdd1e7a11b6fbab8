// Stand-in servers: what the share-site stand-ins (sites/*.js) share: reading forms, the FIT file check and the
// keeping of uploaded files, a site that is its sign-in and one upload endpoint, a track's distance, climb and
// polyline, and an OAuth2 sign-in service (authorize, code and refresh-token exchange, token check) that each such
// site keeps for its own one user. A plain stand-in of a sign-in service: the authorize page signs its user in at once.
'use strict';
const crypto = require('crypto');
const { readBody, sendJson } = require('./lib');

function randomToken() {
  return crypto.randomBytes(16).toString('hex');
}

/** The request's form or JSON body as a plain object (urlencoded or JSON). */
async function readFields(req) {
  const body = await readBody(req);
  const type = req.headers['content-type'] || '';
  if (type.startsWith('application/json')) {
    return body.length ? JSON.parse(body.toString('utf8')) : {};
  }
  return Object.fromEntries(new URLSearchParams(body.toString('utf8')));
}

/**
 * The token a request carries: "Authorization: Bearer|access_token|OAuth <token>", an "access_token" header, or
 * ?access_token=.
 */
function requestToken(req, url) {
  const auth = req.headers.authorization || '';
  const m = /^(?:Bearer|access_token|OAuth)\s+(\S+)$/i.exec(auth);
  if (m) {
    return m[1];
  }
  return req.headers.access_token || url.searchParams.get('access_token');
}

/** FIT file check: header size, ".FIT" signature, data size and the CRC-16 of the whole file. */
const FIT_CRC = [0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
  0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400];
function fitCrc(data, start, end) {
  let crc = 0;
  for (let i = start; i < end; i++) {
    const b = data[i];
    let tmp = FIT_CRC[crc & 0xF];
    crc = (crc >> 4) & 0x0FFF;
    crc = crc ^ tmp ^ FIT_CRC[b & 0xF];
    tmp = FIT_CRC[crc & 0xF];
    crc = (crc >> 4) & 0x0FFF;
    crc = crc ^ tmp ^ FIT_CRC[(b >> 4) & 0xF];
  }
  return crc;
}
function checkFit(data) {
  if (!data || data.length < 14) {
    return 'file too short';
  }
  const headerSize = data[0];
  if ((headerSize !== 12 && headerSize !== 14) || data.toString('latin1', 8, 12) !== '.FIT') {
    return 'not a FIT file';
  }
  const dataSize = data.readUInt32LE(4);
  if (data.length !== headerSize + dataSize + 2) {
    return 'FIT file size mismatch';
  }
  if (fitCrc(data, 0, data.length) !== 0) {
    return 'FIT file CRC error';
  }
  return null;
}

function sha256(data) {
  return crypto.createHash('sha256').update(data).digest('hex');
}

/**
 * An OAuth2 service for one site and its one user: authorize hands out single-use codes bound to the client and
 * redirect URI (or, asked for response_type=token, the access token itself, in the redirect's query); the token
 * endpoint exchanges a code or a refresh token for a new access token (and refresh token); check() answers whose
 * valid access token a request carries. A test's own call may expire an access token.
 */
class OAuth2 {
  constructor(user, options) {
    this.user = user;
    this.ttlSec = (options && options.ttlSec) || 21600;
    this.extra = (options && options.extra) || (() => ({}));
    this.codes = new Map();
    this.accessTokens = new Map();
    this.refreshTokens = new Map();
  }

  authorize(req, res, url) {
    const clientId = url.searchParams.get('client_id');
    const redirectUri = url.searchParams.get('redirect_uri');
    if (!clientId || !redirectUri) {
      return sendJson(res, 400, { error: 'invalid_request' });
    }
    // The redirect is built as a string: `new URL` refuses a custom scheme such as MyFitnessPal's "mfp-<client id>".
    let params;
    if (url.searchParams.get('response_type') === 'token') {
      // the implicit grant: the access token itself, in the redirect's query (where the app's sign-in page reads it)
      params = new URLSearchParams(this.issue(clientId));
    } else {
      const code = randomToken();
      this.codes.set(code, { clientId, redirectUri });
      params = new URLSearchParams({ code });
    }
    if (url.searchParams.get('state')) {
      params.set('state', url.searchParams.get('state'));
    }
    res.writeHead(302, { Location: redirectUri + (redirectUri.includes('?') ? '&' : '?') + params });
    res.end();
  }

  async token(req, res) {
    const form = await readFields(req);
    let clientId = form.client_id;
    let clientSecret = form.client_secret;
    const basic = /^Basic\s+(\S+)$/i.exec(req.headers.authorization || '');
    if (basic) {
      [clientId, clientSecret] = Buffer.from(basic[1], 'base64').toString('utf8').split(':');
    }
    if (!clientId || !clientSecret) {
      return sendJson(res, 401, { error: 'invalid_client' });
    }
    if (form.grant_type === 'authorization_code') {
      const grant = this.codes.get(form.code);
      this.codes.delete(form.code);
      if (!grant || grant.clientId !== clientId || (form.redirect_uri && form.redirect_uri !== grant.redirectUri)) {
        return sendJson(res, 400, { error: 'invalid_grant' });
      }
      return sendJson(res, 200, this.issue(clientId));
    }
    if (form.grant_type === 'refresh_token') {
      // A refresh token serves any of the vendor's clients (the phone's app signs in, the device refreshes).
      const grant = this.refreshTokens.get(form.refresh_token);
      if (!grant) {
        return sendJson(res, 400, { error: 'invalid_grant' });
      }
      this.refreshTokens.delete(form.refresh_token);
      return sendJson(res, 200, this.issue(clientId));
    }
    return sendJson(res, 400, { error: 'unsupported_grant_type' });
  }

  issue(clientId) {
    const accessToken = randomToken();
    const refreshToken = randomToken();
    const expiresAt = Math.floor(Date.now() / 1000) + this.ttlSec;
    this.accessTokens.set(accessToken, { clientId, expiresAt });
    this.refreshTokens.set(refreshToken, { clientId });
    return Object.assign({
      token_type: 'Bearer', access_token: accessToken, refresh_token: refreshToken,
      expires_in: this.ttlSec, expires_at: expiresAt,
    }, this.extra());
  }

  /** The user whose valid access token the request carries, or null. */
  check(req, url) {
    const grant = this.accessTokens.get(requestToken(req, url));
    if (!grant || grant.expiresAt * 1000 <= Date.now()) {
      return null;
    }
    return this.user;
  }

  /**
   * A site's sign-in routes: its authorize page and token endpoint at the given paths, and for tests
   * /_standin/tokens (the tokens it gave) and /_standin/expire {access_token}. True when it answered.
   */
  async route(req, res, url, path, authorizePath, tokenPath) {
    if (path === authorizePath && req.method === 'GET') {
      this.authorize(req, res, url);
    } else if (path === tokenPath && req.method === 'POST') {
      await this.token(req, res);
    } else if (path === '/_standin/tokens' && req.method === 'GET') {
      sendJson(res, 200, {
        accessTokens: [...this.accessTokens].map(([token, g]) => ({ token, expiresAt: g.expiresAt })),
        refreshTokens: [...this.refreshTokens.keys()],
      });
    } else if (path === '/_standin/expire' && req.method === 'POST') {
      const fields = await readFields(req);
      const grant = this.accessTokens.get(fields.access_token);
      if (grant) {
        grant.expiresAt = 0;
      }
      sendJson(res, grant ? 200 : 404, {});
    } else {
      return false;
    }
    return true;
  }
}

/**
 * What a site keeps of an uploaded FIT file: its name, size and SHA-256 under a new id, once the file checks out.
 * Answers the record, or {problem} for a file that is not a whole FIT file.
 */
function keepFit(list, filename, data) {
  const problem = data ? checkFit(data) : 'no file';
  if (problem) {
    return { problem };
  }
  const record = { id: list.length + 1001, filename, size: data.length, sha256: sha256(data) };
  list.push(record);
  return record;
}

/** What a site keeps of an uploaded workout in its JSON form: the parsed body under a new id, or {problem}. */
function keepJson(list, filename, data) {
  let body;
  try {
    body = JSON.parse(data.toString('utf8'));
  } catch (e) {
    return { problem: 'not JSON' };
  }
  const record = { id: list.length + 1001, body };
  list.push(record);
  return record;
}

/**
 * A site whose stand-in is its OAuth2 sign-in and one FIT upload endpoint: readUpload(req) answers the upload's
 * {filename, data} (data null when the body holds none), answer(record) the site's reply to a kept file; a file
 * that is not a whole FIT file is answered 400 {error}. A test reads the kept files at /_standin/<listName>.
 * more(req, res, url, path, signedIn), where given, answers the site's other requests (true when it did).
 * keep(list, filename, data), where given, keeps an upload that is not a FIT file (keepJson: the workout converted);
 * reply(res, record), where given, answers a kept upload in place of 200 answer(record).
 */
function fitUploadSite({
  hosts, authorizePath, tokenPath, uploadPath, listName, readUpload, answer, more, keep = keepFit, reply,
}) {
  const oauth = new OAuth2({ name: 'Ada Rider' });
  const kept = [];
  return {
    hosts,
    async handle(req, res) {
      const url = new URL('https://' + req.headers.host + req.url);
      const path = url.pathname.replace(/\/{2,}/g, '/');
      if (await oauth.route(req, res, url, path.toLowerCase(), authorizePath, tokenPath)) {
        return;
      }
      if (path === uploadPath && req.method === 'POST') {
        const upload = await readUpload(req);
        if (!oauth.check(req, url)) {
          return sendJson(res, 401, { error: 'invalid_token' });
        }
        const record = keep(kept, upload.filename, upload.data);
        if (record.problem) {
          return sendJson(res, 400, { error: record.problem });
        }
        return reply ? reply(res, record) : sendJson(res, 200, answer(record));
      }
      if (path === '/_standin/' + listName && req.method === 'GET') {
        return sendJson(res, 200, { [listName]: kept });
      }
      if (more && await more(req, res, url, path, !!oauth.check(req, url))) {
        return;
      }
      return sendJson(res, 404, {});
    },
  };
}

/** Great-circle distance in metres. */
function distanceM(a, b) {
  const rad = Math.PI / 180;
  const dLat = (b[0] - a[0]) * rad;
  const dLon = (b[1] - a[1]) * rad;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(a[0] * rad) * Math.cos(b[0] * rad) * Math.sin(dLon / 2) ** 2;
  return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
}

/** Cumulative distance, total climb and the encoded polyline of points [lat, lon, alt?]. */
function track(points) {
  const distance = [0];
  let climb = 0;
  for (let i = 1; i < points.length; i++) {
    distance.push(distance[i - 1] + distanceM(points[i - 1], points[i]));
    if (points[i][2] !== undefined && points[i][2] > points[i - 1][2]) {
      climb += points[i][2] - points[i - 1][2];
    }
  }
  return { distance, climb, polyline: encodePolyline(points) };
}

function encodePolyline(points) {
  let out = '';
  let last = [0, 0];
  for (const p of points) {
    for (let k = 0; k < 2; k++) {
      const v = Math.round(p[k] * 1e5);
      let d = v - last[k];
      last[k] = v;
      d = d < 0 ? ~(d << 1) : d << 1;
      while (d >= 0x20) {
        out += String.fromCharCode((0x20 | (d & 0x1f)) + 63);
        d >>= 5;
      }
      out += String.fromCharCode(d + 63);
    }
  }
  return out;
}

module.exports = {
  randomToken, readFields, requestToken, checkFit, sha256, keepFit, keepJson, fitUploadSite, OAuth2, track,
};
