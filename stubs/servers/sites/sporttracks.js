// Stand-in for SportTracks (api.sporttracks.mobi): OAuth2 sign-in of its one user and FIT uploads (a JSON body
// holding the base64 file), each kept as a fitness activity whose URI is answered.
'use strict';
const { readJson } = require('../lib');
const { fitUploadSite } = require('../share');

module.exports = fitUploadSite({
  hosts: ['api.sporttracks.mobi'],
  authorizePath: '/oauth2/authorize',
  tokenPath: '/oauth2/token',
  uploadPath: '/api/v2/fileUpload',
  listName: 'activities',
  async readUpload(req) {
    const body = await readJson(req);
    const fit = body && body.format === 'FIT' && typeof body.data === 'string';
    return { filename: null, data: fit ? Buffer.from(body.data, 'base64') : null };
  },
  answer: (activity) => ({
    fitnessActivities: { uris: ['https://api.sporttracks.mobi/api/v2/fitnessActivities/' + activity.id] },
  }),
});
