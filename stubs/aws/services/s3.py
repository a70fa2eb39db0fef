"""Stands in for Amazon S3 (REST XML, path style): buckets with their settings, and their objects (data/s3.json)."""
import json
import zlib
from email.utils import formatdate

from awsstub import Flat, Raw, XmlDoc, XmlList
from awsreads import cap, epoch, operations, page

SERVICE = "s3"
PROTOCOL = "rest-xml"
XMLNS = "http://s3.amazonaws.com/doc/2006-03-01/"
ROUTES = [
    ("GET", r"/", "ListBuckets"),
    ("GET", r"/(?P<Bucket>[^/]+)/?", "GetBucketLocation", ("location",)),
    ("GET", r"/(?P<Bucket>[^/]+)/?", "GetBucketVersioning", ("versioning",)),
    ("GET", r"/(?P<Bucket>[^/]+)/?", "GetBucketEncryption", ("encryption",)),
    ("GET", r"/(?P<Bucket>[^/]+)/?", "GetPublicAccessBlock", ("publicAccessBlock",)),
    ("GET", r"/(?P<Bucket>[^/]+)/?", "GetBucketPolicyStatus", ("policyStatus",)),
    ("GET", r"/(?P<Bucket>[^/]+)/?", "ListObjectsV2", ("list-type",)),
    ("GET", r"/(?P<Bucket>[^/]+)/(?P<Key>.+)", "GetObject"),
]


def _bucket(ctx, name):
    for b in ctx.data("s3")["buckets"]:
        if b["Name"] == name:
            return b
    raise ctx.error(404, "NoSuchBucket", "The specified bucket does not exist")


def _objects(ctx, bucket):
    """Key → bytes of the bucket's objects, in key order."""
    stored = ctx.data("s3").get("objects", {}).get(bucket, {})
    return {k: (v if isinstance(v, str) else json.dumps(v, indent=2)).encode() for k, v in sorted(stored.items())}


def ListBuckets(p, ctx):
    found = [b for b in ctx.data("s3")["buckets"] if not p.get("bucket-region") or b["BucketRegion"] == p["bucket-region"]]
    rows, nxt = page(found, p.get("continuation-token"), p.get("max-buckets") or 10000)
    return XmlDoc("ListAllMyBucketsResult", {
        "Buckets": XmlList("Bucket", [{"Name": b["Name"], "CreationDate": b["CreationDate"], "BucketRegion": b["BucketRegion"]} for b in rows]),
        "Owner": {"ID": ctx.account}, "ContinuationToken": nxt})


def ListObjectsV2(p, ctx):
    bucket = _bucket(ctx, p.get("Bucket"))["Name"]
    prefix, delimiter = p.get("prefix") or "", p.get("delimiter") or None
    objects = _objects(ctx, bucket)
    entries, seen = [], set()
    # Keys and folded common prefixes, in key order, as one list that is paged.
    for key in objects:
        if not key.startswith(prefix):
            continue
        rest = key[len(prefix):]
        if delimiter and delimiter in rest:
            folder = prefix + rest.split(delimiter)[0] + delimiter
            if folder not in seen:
                seen.add(folder)
                entries.append(("prefix", folder))
        else:
            entries.append(("key", key))
    rows, nxt = page(entries, p.get("continuation-token"), cap(p.get("max-keys"), ctx.data("s3").get("maxKeys")))
    modified = ctx.data("s3").get("modified")
    return XmlDoc("ListBucketResult", {
        "Name": bucket, "Prefix": prefix, "Delimiter": delimiter, "KeyCount": len(rows), "MaxKeys": p.get("max-keys") or 1000,
        "IsTruncated": nxt is not None, "ContinuationToken": p.get("continuation-token"), "NextContinuationToken": nxt,
        "Contents": Flat({"Key": k, "Size": len(objects[k]), "LastModified": modified, "StorageClass": "STANDARD",
                          "ETag": '"%08x"' % zlib.crc32(objects[k])} for t, k in rows if t == "key"),
        "CommonPrefixes": Flat({"Prefix": k} for t, k in rows if t == "prefix")})


def GetBucketLocation(p, ctx):
    region = _bucket(ctx, p.get("Bucket"))["BucketRegion"]
    return XmlDoc("LocationConstraint", "" if region == "us-east-1" else region)


def GetBucketVersioning(p, ctx):
    status = _bucket(ctx, p.get("Bucket")).get("Versioning")
    return XmlDoc("VersioningConfiguration", {"Status": status} if status else {})


def GetBucketEncryption(p, ctx):
    b = _bucket(ctx, p.get("Bucket"))
    if not b.get("Encryption"):
        raise ctx.error(404, "ServerSideEncryptionConfigurationNotFoundError", "The server side encryption configuration was not found")
    return XmlDoc("ServerSideEncryptionConfiguration", {"Rule": Flat({"ApplyServerSideEncryptionByDefault": {"SSEAlgorithm": a}} for a in b["Encryption"])})


def GetPublicAccessBlock(p, ctx):
    b = _bucket(ctx, p.get("Bucket"))
    if "PublicAccessBlock" not in b:
        raise ctx.error(404, "NoSuchPublicAccessBlockConfiguration", "The public access block configuration was not found")
    return XmlDoc("PublicAccessBlockConfiguration", b["PublicAccessBlock"])


def GetBucketPolicyStatus(p, ctx):
    b = _bucket(ctx, p.get("Bucket"))
    if "PolicyPublic" not in b:
        raise ctx.error(404, "NoSuchBucketPolicy", "The bucket policy does not exist")
    return XmlDoc("PolicyStatus", {"IsPublic": b["PolicyPublic"]})


def GetObject(p, ctx):
    """The object's bytes."""
    body = _objects(ctx, _bucket(ctx, p.get("Bucket"))["Name"]).get(p.get("Key") or "")
    if body is None:
        raise ctx.error(404, "NoSuchKey", "The specified key does not exist.")
    return Raw(body, headers={"ETag": '"%08x"' % zlib.crc32(body), "Last-Modified": formatdate(epoch(ctx.data("s3").get("modified")), usegmt=True)})


OPERATIONS = operations(globals(), "ListBuckets", "ListObjectsV2", "GetBucketLocation", "GetBucketVersioning", "GetBucketEncryption",
                        "GetPublicAccessBlock", "GetBucketPolicyStatus", "GetObject")
