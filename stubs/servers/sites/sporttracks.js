// Stand-in for SportTracks (api.sporttracks.mobi): OAuth2 sign-in of its one user and FIT uploads (a JSON body
// holding the base64 file), each kept as a fitness activity whose URI is answered.
'use strict';
const { readJson, sendJson } = require('../lib');
const { checkFit, sha256, OAuth2 } = require('../share');

const oauth = new OAuth2({ name: 'Ada Rider' });
const activities = [];

module.exports = {
  hosts: ['api.sporttracks.mobi'],
  async handle(req, res) {
    const url = new URL(req.url, 'https://api.sporttracks.mobi');
    const path = url.pathname.replace(/\/{2,}/g, '/');
    if (await oauth.route(req, res, url, path, '/oauth2/authorize', '/oauth2/token')) {
      return;
    }
    if (path === '/api/v2/fileUpload' && req.method === 'POST') {
      if (!oauth.check(req, url)) {
        return sendJson(res, 401, { error: 'invalid_token' });
      }
      const body = await readJson(req);
      const data = body && body.format === 'FIT' && typeof body.data === 'string' ? Buffer.from(body.data, 'base64') : null;
      const problem = data ? checkFit(data) : 'expected {format: "FIT", data: base64}';
      if (problem) {
        return sendJson(res, 400, { error: problem });
      }
      const activity = { id: activities.length + 1, size: data.length, sha256: sha256(data) };
      activities.push(activity);
      return sendJson(res, 200, { fitnessActivities: { uris: ['https://api.sporttracks.mobi/api/v2/fitnessActivities/' + activity.id] } });
    }
    if (path === '/_standin/activities' && req.method === 'GET') {
      return sendJson(res, 200, { activities });
    }
    return sendJson(res, 404, {});
  },
};
