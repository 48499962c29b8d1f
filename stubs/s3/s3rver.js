// Stand-in for Amazon S3, which can't be had here: starts the s3rver fake S3 over TLS.
// Usage: node s3rver.js <workDir> <dataFile>
//   workDir  holds cert.pem/key.pem (made by start.sh) and gets the s3rver data in s3data/
//   dataFile the server stand-in's seed file; its notesBucket and logsBucket are created here
// Env S3_PORT (default 4568). Two changes to plain s3rver, both for the AWS SDK for Android:
//   - any access key is accepted (the app's keys are placeholders; s3rver knows only "S3RVER");
//   - PutObject/UploadPart bodies sent aws-chunked (STREAMING-AWS4-HMAC-SHA256-PAYLOAD, which the
//     SDK's AWSS3V4Signer always uses) are decoded before s3rver stores them.
'use strict';

const fs = require('fs');
const path = require('path');
const { Readable } = require('stream');
const S3rver = require('s3rver');
const AWSAccount = require('s3rver/lib/models/account');

const [workDir, dataFile] = process.argv.slice(2);
const port = Number(process.env.S3_PORT || 4568);
const data = JSON.parse(fs.readFileSync(dataFile, 'utf8'));

const knownAccount = AWSAccount.registry.get.bind(AWSAccount.registry);
AWSAccount.registry.get = id => knownAccount(id) || AWSAccount.DUMMY_ACCOUNT;

function decodeAwsChunked(buf) {
  // <hex size>;chunk-signature=<sig>\r\n<bytes>\r\n ... 0;chunk-signature=<sig>\r\n\r\n
  const parts = [];
  let pos = 0;
  while (pos < buf.length) {
    const eol = buf.indexOf('\r\n', pos);
    if (eol < 0) break;
    const size = parseInt(buf.toString('latin1', pos, eol).split(';')[0], 16);
    pos = eol + 2;
    if (!size) break;
    parts.push(buf.subarray(pos, pos + size));
    pos += size + 2;
  }
  return Buffer.concat(parts);
}

async function readAll(stream) {
  const chunks = [];
  for await (const chunk of stream) chunks.push(chunk);
  return Buffer.concat(chunks);
}

const server = new S3rver({
  address: '127.0.0.1',
  port,
  key: fs.readFileSync(path.join(workDir, 'key.pem')),
  cert: fs.readFileSync(path.join(workDir, 'cert.pem')),
  directory: path.join(workDir, 's3data'),
  allowMismatchedSignatures: true,
  vhostBuckets: false,
  configureBuckets: [{ name: data.notesBucket }, { name: data.logsBucket }],
});

server.middleware.unshift(async (ctx, next) => {
  const headers = ctx.req.headers;
  const chunked = headers['x-amz-content-sha256'] === 'STREAMING-AWS4-HMAC-SHA256-PAYLOAD'
    || /aws-chunked/.test(headers['content-encoding'] || '');
  if (chunked && ctx.method === 'PUT') {
    const body = decodeAwsChunked(await readAll(ctx.req));
    headers['content-length'] = String(body.length);
    delete headers['x-amz-decoded-content-length'];
    const encoding = (headers['content-encoding'] || '').split(',')
      .map(s => s.trim()).filter(s => s && s !== 'aws-chunked').join(',');
    if (encoding) headers['content-encoding'] = encoding;
    else delete headers['content-encoding'];
    ctx.req = Readable.from([body]);
  }
  return next();
});

server.run().then(address => {
  console.log(`s3rver on https://${address.address}:${address.port} buckets ${data.notesBucket}, ${data.logsBucket}`);
}, err => {
  console.error(err);
  process.exit(1);
});
