"""Stands in for Amazon SQS (JSON 1.0): queues, their attributes and dead-letter sources."""
import json

from awsreads import operations, cap, page

SERVICE = "sqs"
PROTOCOL = "json1.0"
TARGET_PREFIX = "AmazonSQS"


def _url(ctx, name):
    return "https://sqs.%s.amazonaws.com/%s/%s" % (ctx.region, ctx.account, name)


def _queues(ctx):
    return ctx.data("sqs").get(ctx.region, {}).get("queues", [])


def _queue(ctx, url):
    for q in _queues(ctx):
        if _url(ctx, q["QueueName"]) == url or (url or "").endswith("/" + q["QueueName"]):
            return q
    raise ctx.error(400, "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.")


def ListQueues(p, ctx):
    found = [_url(ctx, q["QueueName"]) for q in _queues(ctx) if q["QueueName"].startswith(p.get("QueueNamePrefix") or "")]
    rows, nxt = page(found, p.get("NextToken"), cap(p.get("MaxResults"), 1000))
    return {"QueueUrls": rows, "NextToken": nxt}


def GetQueueAttributes(p, ctx):
    q = _queue(ctx, p.get("QueueUrl"))
    attrs = dict(q["Attributes"], QueueArn="arn:aws:sqs:%s:%s:%s" % (ctx.region, ctx.account, q["QueueName"]))
    names = p.get("AttributeNames") or []
    return {"Attributes": attrs if "All" in names else {k: v for k, v in attrs.items() if k in names}}


def GetQueueUrl(p, ctx):
    owner = p.get("QueueOwnerAWSAccountId")
    if owner and owner != ctx.account:
        raise ctx.error(400, "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.")
    return {"QueueUrl": _url(ctx, _queue(ctx, _url(ctx, p.get("QueueName")))["QueueName"])}


def ListDeadLetterSourceQueues(p, ctx):
    target = "arn:aws:sqs:%s:%s:%s" % (ctx.region, ctx.account, _queue(ctx, p.get("QueueUrl"))["QueueName"])
    found = [_url(ctx, q["QueueName"]) for q in _queues(ctx)
             if json.loads(q["Attributes"].get("RedrivePolicy") or "{}").get("deadLetterTargetArn") == target]
    rows, nxt = page(found, p.get("NextToken"), cap(p.get("MaxResults"), 1000))
    return {"queueUrls": rows, "NextToken": nxt}


OPERATIONS = operations(globals(), "ListQueues", "GetQueueAttributes", "GetQueueUrl", "ListDeadLetterSourceQueues")
