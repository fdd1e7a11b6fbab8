// Stand-in for RunKeeper (runkeeper.com, api.runkeeper.com): OAuth2 sign-in of its one user and the fitness
// activities endpoint, whose JSON activities (the workout converted by the app) are kept once the bearer token
// checks out; each is answered 201 Created with its URI in Location.
'use strict';
const { readBody, sendJson } = require('../lib');
const { fitUploadSite, keepJson } = require('../share');

module.exports = fitUploadSite({
  hosts: ['runkeeper.com', 'api.runkeeper.com'],
  authorizePath: '/apps/authorize',
  tokenPath: '/apps/token',
  uploadPath: '/fitnessActivities',
  listName: 'activities',
  async readUpload(req) {
    const data = await readBody(req);
    const activity = (req.headers['content-type'] || '').startsWith('application/vnd.com.runkeeper.NewFitnessActivity');
    return { filename: null, data: activity ? data : null };
  },
  keep: (list, filename, data) => (data ? keepJson(list, filename, data) : { problem: 'not a new fitness activity' }),
  reply(res, activity) {
    res.setHeader('Location', '/fitnessActivities/' + activity.id);
    sendJson(res, 201, {});
  },
});
