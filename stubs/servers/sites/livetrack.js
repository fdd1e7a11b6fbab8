// Stands in for the live-track part of the cloud account service (www./staging.cloud-service.example,
// /api/v1/livetrack...): a rider's live-track session (POST, PUT), share links (create, list, delete) and the
// nearby-rider search, which finds the riders whose last position published on Faye (sites/faye.js) lies within
// the radius. Its routes are served by the cloud stand-in (sites/cloud.js), whose users and tokens they use.
// For tests: GET /_standin/livetrack on the cloud's hosts gives the sessions and links held.
'use strict';
const crypto = require('crypto');
const cloud = require('./cloud');
const faye = require('./faye');
const { readJson, sendJson } = require('../lib');

// the token the app's builds are given for the search (CloudLiveTrackRider)
const SEARCH_TOKEN = 'YOUR_SEARCH_TOKEN';

const sessions = []; // { id, user_id, route_id, reverse, created_at, updated_at }
const links = []; // { id, user_id, token, url, expires_at, created_at }

function now() {
  return new Date().toISOString();
}

function signedIn(req, res) {
  const user = cloud.userForToken(req.headers['wf-user-token']);
  if (!user) sendJson(res, 401, { error: 'Invalid token' });
  return user;
}

function sessionFields(body) {
  return { route_id: body.route_id === undefined ? null : body.route_id, reverse: !!body.reverse };
}

async function postSession(req, res) {
  const user = signedIn(req, res);
  if (!user) return;
  const body = (await readJson(req)) || {};
  const session = Object.assign({ id: sessions.length + 1, user_id: user.id, created_at: now(), updated_at: now() },
    sessionFields(body));
  sessions.push(session);
  sendJson(res, 200, session);
}

async function putSession(req, res) {
  const user = signedIn(req, res);
  if (!user) return;
  const body = (await readJson(req)) || {};
  const session = sessions.filter((s) => s.user_id === user.id).pop();
  if (!session) {
    sendJson(res, 404, { error: 'No live-track session' });
    return;
  }
  Object.assign(session, sessionFields(body), { updated_at: now() });
  sendJson(res, 200, session);
}

function linkBase(req) {
  return String(req.headers.host || '').startsWith('staging.')
    ? 'http://staging.cloud-service.example/users/livetrack/' : 'http://fitness-site.example/users/livetrack/';
}

async function postLink(req, res) {
  const user = signedIn(req, res);
  if (!user) return;
  const body = (await readJson(req)) || {};
  const token = crypto.randomBytes(12).toString('hex');
  const link = {
    id: links.length + 1, user_id: user.id, token, url: linkBase(req) + token,
    expires_at: body.expires_at || null, created_at: now(),
  };
  links.push(link);
  sendJson(res, 200, link);
}

function getLinks(req, res) {
  const user = signedIn(req, res);
  if (!user) return;
  sendJson(res, 200, links.filter((l) => l.user_id === user.id && !l.deleted));
}

function deleteLink(req, res, m) {
  const user = signedIn(req, res);
  if (!user) return;
  const link = links.find((l) => l.id === Number(m[1]) && l.user_id === user.id && !l.deleted);
  if (!link) {
    sendJson(res, 404, { error: 'No such link' });
    return;
  }
  link.deleted = true;
  sendJson(res, 200, link);
}

/** Metres between two points on a sphere of the earth's mean radius. */
function distance(lat1, lon1, lat2, lon2) {
  const rad = Math.PI / 180;
  const a = Math.sin(((lat2 - lat1) * rad) / 2) ** 2
    + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin(((lon2 - lon1) * rad) / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(a));
}

async function search(req, res) {
  const user = signedIn(req, res);
  if (!user) return;
  const body = (await readJson(req)) || {};
  if (body.search_token !== SEARCH_TOKEN) {
    sendJson(res, 403, { error: 'Invalid search token' });
    return;
  }
  const lat = Number(body.latitude);
  const lon = Number(body.longitude);
  const radius = Number(body.radius);
  const found = [];
  for (const [token, pos] of faye.lastPositions()) {
    const rider = cloud.userForLiveTrackToken(token);
    if (rider && distance(lat, lon, pos.lat, pos.lon) <= radius) {
      found.push({ user_id: rider.id, first: rider.first, last: rider.last, location: { lat: pos.lat, lon: pos.lon } });
    }
  }
  sendJson(res, 200, found);
}

cloud.routes.push(
  ['POST', /^\/api\/v1\/livetrack$/, postSession],
  ['PUT', /^\/api\/v1\/livetrack$/, putSession],
  ['GET', /^\/api\/v1\/livetrack_links$/, getLinks],
  ['POST', /^\/api\/v1\/livetrack_links$/, postLink],
  ['DELETE', /^\/api\/v1\/livetrack_links\/(\d+)$/, deleteLink],
  ['POST', /^\/api\/v1\/livetrack_searches$/, search],
  ['GET', /^\/_standin\/livetrack$/, (req, res) => sendJson(res, 200, { sessions, links })],
);

module.exports = {
  hosts: [], // served by sites/cloud.js
  handle(req, res) {
    sendJson(res, 404, { error: 'Not found' });
  },
};
