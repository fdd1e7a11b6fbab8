// Stands in for Amazon S3 and Cognito Identity (StdAmazonHelper's log and workout uploads).
// S3: the npm s3rver does the work (objects kept in .run/s3), virtual-hosted buckets <bucket>.s3.amazonaws.com;
// the app's two buckets exist. Cognito (cognito-identity.us-east-1.amazonaws.com) is a sign-in service, so a
// plain stand-in: GetId hands out an identity of the pool, GetCredentialsForIdentity a fresh key pair for it,
// which s3rver then accepts (an unknown key is refused).
// For tests: GET https://s3.amazonaws.com/_standin/<bucket> lists a bucket's objects, /_standin/<bucket>/<key> gives
// an object's bytes as stored.
'use strict';
const crypto = require('crypto');
const path = require('path');
const { Transform } = require('stream');
const S3rver = require('s3rver');
const AWSAccount = require('s3rver/lib/models/account');
const { sendJson } = require('../lib');

const BUCKETS = ['example-first-bucket', 'example-second-bucket'];
const REGION = 'us-east-1';
const COGNITO_HOST = `cognito-identity.${REGION}.amazonaws.com`;

const s3 = new S3rver({
  directory: path.join(__dirname, '..', '.run', 's3'),
  silent: true,
  configureBuckets: BUCKETS.map((name) => ({ name })),
});

// A body sent as aws-chunked (SigV4 streaming: "<hex size>;chunk-signature=<sig>\r\n<data>\r\n"..., ending with
// a chunk of size 0) reaches s3rver as the data alone, so that the object is stored whole, as S3 stores it.
class AwsChunkedDecoder extends Transform {
  constructor() {
    super();
    this.buf = Buffer.alloc(0);
    this.left = -1; // bytes of data left in the current chunk; -1 while reading a chunk header
  }

  _transform(chunk, encoding, callback) {
    this.buf = Buffer.concat([this.buf, chunk]);
    for (;;) {
      if (this.left < 0) {
        const eol = this.buf.indexOf('\r\n');
        if (eol < 0) break;
        this.left = parseInt(this.buf.subarray(0, eol).toString('latin1').split(';')[0], 16);
        this.buf = this.buf.subarray(eol + 2);
        if (!(this.left >= 0)) return callback(new Error('bad aws-chunked header'));
      } else if (this.buf.length >= this.left + 2) {
        if (this.left > 0) this.push(this.buf.subarray(0, this.left));
        this.buf = this.buf.subarray(this.left + 2);
        this.left = -1;
      } else {
        break;
      }
    }
    callback();
  }
}

s3.middleware.unshift((ctx, next) => {
  const req = ctx.req;
  if (req.headers['x-amz-content-sha256'] === 'STREAMING-AWS4-HMAC-SHA256-PAYLOAD') {
    req.headers['content-length'] = req.headers['x-amz-decoded-content-length'];
    const encodings = String(req.headers['content-encoding'] || '').split(',').map((e) => e.trim())
      .filter((e) => e && e !== 'aws-chunked');
    if (encodings.length) req.headers['content-encoding'] = encodings.join(',');
    else delete req.headers['content-encoding'];
    ctx.req = req.pipe(new AwsChunkedDecoder());
  }
  return next();
});
const s3handler = s3.callback();
const account = new AWSAccount(123456789012, 'bolt-standin');

// identityId -> pool id
const identities = new Map();

function cognitoError(res, status, type, message) {
  res.writeHead(status, { 'Content-Type': 'application/x-amz-json-1.1', 'x-amzn-ErrorType': type });
  res.end(JSON.stringify({ __type: type, message }));
}

function cognito(req, res) {
  let body = '';
  req.on('data', (c) => (body += c));
  req.on('end', () => {
    const target = String(req.headers['x-amz-target'] || '').split('.').pop();
    let input;
    try {
      input = JSON.parse(body || '{}');
    } catch (e) {
      return cognitoError(res, 400, 'SerializationException', 'body is not JSON');
    }
    let out;
    if (target === 'GetId') {
      if (!input.IdentityPoolId) return cognitoError(res, 400, 'InvalidParameterException', 'IdentityPoolId');
      const identityId = `${REGION}:${crypto.randomUUID()}`;
      identities.set(identityId, input.IdentityPoolId);
      out = { IdentityId: identityId };
    } else if (target === 'GetCredentialsForIdentity') {
      if (!identities.has(input.IdentityId)) {
        return cognitoError(res, 400, 'ResourceNotFoundException', `Identity '${input.IdentityId}' not found.`);
      }
      const accessKeyId = 'ASIA' + crypto.randomBytes(8).toString('hex').toUpperCase();
      const secretKey = crypto.randomBytes(20).toString('base64');
      account.createKeyPair(accessKeyId, secretKey);
      out = {
        IdentityId: input.IdentityId,
        Credentials: {
          AccessKeyId: accessKeyId,
          SecretKey: secretKey,
          SessionToken: crypto.randomBytes(32).toString('base64'),
          Expiration: Math.floor(Date.now() / 1000) + 3600,
        },
      };
    } else {
      return cognitoError(res, 400, 'UnknownOperationException', target);
    }
    res.writeHead(200, { 'Content-Type': 'application/x-amz-json-1.1' });
    res.end(JSON.stringify(out));
  });
}

// GET /_standin/<bucket>: the bucket's objects (key, size, md5); GET /_standin/<bucket>/<key>: an object's bytes
async function standin(req, res) {
  const [bucket, ...rest] = decodeURIComponent(req.url.split('?')[0].slice('/_standin/'.length)).split('/');
  if (rest.length === 0) {
    const { objects } = await s3.store.listObjects(bucket, {});
    return sendJson(res, 200, {
      objects: objects.map((o) => ({ key: o.key, size: o.size, md5: o.metadata.etag.replace(/"/g, '') })),
    });
  }
  const object = await s3.store.getObject(bucket, rest.join('/'));
  if (!object) return sendJson(res, 404, { error: 'no such object' });
  res.writeHead(200, { 'Content-Type': 'application/octet-stream' });
  object.content.pipe(res);
}

module.exports = {
  // the global endpoint and the regional ones (s3-<region>, s3.<region>), path-style or with the bucket in the host
  hosts: [COGNITO_HOST, /^([a-z0-9][a-z0-9.-]*\.)?s3([.-][a-z0-9-]+)?\.amazonaws\.com$/],

  async start() {
    await s3.configureBuckets();
  },

  handle(req, res) {
    const host = String(req.headers.host || '').split(':')[0];
    if (host === COGNITO_HOST) {
      cognito(req, res);
    } else if (host === 's3.amazonaws.com' && req.url.startsWith('/_standin/')) {
      return standin(req, res);
    } else {
      // every bucket is in one region, which HEAD on a bucket tells from any regional endpoint, as S3 does
      if (req.method === 'HEAD') res.setHeader('x-amz-bucket-region', REGION);
      s3handler(req, res);
    }
  },
};
