// Stand-in for Cycling Analytics (www.cyclinganalytics.com): OAuth2 sign-in of its one user and FIT uploads
// (multipart "data"), each kept as a ride whose id is answered.
'use strict';
const { readMultipart } = require('../lib');
const { fitUploadSite } = require('../share');

module.exports = fitUploadSite({
  hosts: ['www.cyclinganalytics.com'],
  authorizePath: '/api/auth',
  tokenPath: '/api/token',
  uploadPath: '/api/me/upload',
  listName: 'rides',
  async readUpload(req) {
    const { fields, files } = await readMultipart(req);
    return { filename: fields.filename, data: files.data ? files.data.data : null };
  },
  answer: (ride) => ({ ride_id: ride.id, status: 'done' }),
});
