// Stand-in for Dropbox (www.dropbox.com sign-in, api.dropboxapi.com and content.dropboxapi.com): OAuth2 sign-in of
// its one user, file upload to a path (Dropbox-API-Arg) and get_metadata of a path; the files are kept by path.
'use strict';
const { readBody, readJson, sendJson } = require('../lib');
const { sha256, OAuth2 } = require('../share');

const oauth = new OAuth2({ name: 'Ada Rider' });
const files = new Map();

function metadata(file) {
  return { '.tag': 'file', name: file.path.split('/').pop(), path_display: file.path, id: 'id:' + file.sha256.slice(0, 12),
    size: file.size, content_hash: file.sha256 };
}

module.exports = {
  hosts: ['www.dropbox.com', 'api.dropboxapi.com', 'content.dropboxapi.com'],
  async handle(req, res) {
    const url = new URL('https://' + req.headers.host + req.url);
    const path = url.pathname.replace(/\/{2,}/g, '/');
    if (await oauth.route(req, res, url, path, '/oauth2/authorize', '/oauth2/token')) {
      return;
    }
    if (path === '/2/files/upload' && req.method === 'POST') {
      const data = await readBody(req);
      if (!oauth.check(req, url)) {
        return sendJson(res, 401, { error_summary: 'invalid_access_token/' });
      }
      const arg = JSON.parse(req.headers['dropbox-api-arg'] || '{}');
      if (!arg.path || !arg.path.startsWith('/')) {
        return sendJson(res, 400, { error_summary: 'path/malformed_path/' });
      }
      const file = { path: arg.path, size: data.length, sha256: sha256(data) };
      files.set(arg.path.toLowerCase(), file);
      return sendJson(res, 200, metadata(file));
    }
    if (path === '/2/files/get_metadata' && req.method === 'POST') {
      const arg = (await readJson(req)) || {};
      if (!oauth.check(req, url)) {
        return sendJson(res, 401, { error_summary: 'invalid_access_token/' });
      }
      const file = files.get(String(arg.path).toLowerCase());
      return file ? sendJson(res, 200, metadata(file)) : sendJson(res, 409, { error_summary: 'path/not_found/' });
    }
    if (path === '/_standin/files' && req.method === 'GET') {
      return sendJson(res, 200, { files: [...files.values()] });
    }
    return sendJson(res, 404, {});
  },
};
