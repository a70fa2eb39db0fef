"""Stands in for Amazon SNS (query protocol): topic listing, 100 a page as SNS gives them."""
from awsreads import operations, page

SERVICE = "sns"
PROTOCOL = "query"
XMLNS = "http://sns.amazonaws.com/doc/2010-03-31/"


def ListTopics(p, ctx):
    rows, nxt = page(ctx.data("sns").get(ctx.region, []), p.get("NextToken"), 100)
    return {"Topics": [{"TopicArn": "arn:aws:sns:%s:%s:%s" % (ctx.region, ctx.account, name)} for name in rows], "NextToken": nxt}


OPERATIONS = operations(globals(), "ListTopics")
