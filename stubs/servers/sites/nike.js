// Stand-in for the Nike activities API (api.jalsalix.com): OAuth2 sign-in of its one user and the sport
// activities endpoint, whose JSON activities (the workout converted by the app, NikeFuel included) are kept once
// the ?access_token= checks out; each is answered 201 Created.
'use strict';
const { readBody, sendJson } = require('../lib');
const { fitUploadSite, keepJson } = require('../share');

module.exports = fitUploadSite({
  hosts: ['api.jalsalix.com'],
  authorizePath: '/oauth/2.0/authorize',
  tokenPath: '/oauth/2.0/token',
  uploadPath: '/v1/me/sport/activities',
  listName: 'activities',
  readUpload: async (req) => ({ filename: null, data: await readBody(req) }),
  keep: keepJson,
  reply: (res, activity) => sendJson(res, 201, { activityIds: [String(activity.id)] }),
});
