"""Stands in for AWS Systems Manager (JSON 1.1): managed instances and Parameter Store."""
from awsreads import operations, page, strip

SERVICE = "ssm"
PROTOCOL = "json1.1"
TARGET_PREFIX = "AmazonSSM"


def _region(ctx):
    return ctx.data("ssm").get(ctx.region, {})


def DescribeInstanceInformation(p, ctx):
    rows, nxt = page(_region(ctx).get("InstanceInformationList", []), p.get("NextToken"), p.get("MaxResults"))
    return {"InstanceInformationList": rows, "NextToken": nxt}


def DescribeParameters(p, ctx):
    # The listing names parameters; their values are only given by GetParameter.
    rows, nxt = page(_region(ctx).get("Parameters", []), p.get("NextToken"), p.get("MaxResults"))
    return {"Parameters": [strip(r, "Value") for r in rows], "NextToken": nxt}


def GetParameter(p, ctx):
    for r in _region(ctx).get("Parameters", []):
        if r["Name"] == p.get("Name"):
            value = r["Value"] if r["Type"] != "SecureString" or p.get("WithDecryption") else "AQICAH-encrypted"
            return {"Parameter": {"Name": r["Name"], "Type": r["Type"], "Value": value, "Version": 1,
                                  "ARN": "arn:aws:ssm:%s:%s:parameter%s" % (ctx.region, ctx.account, r["Name"])}}
    raise ctx.error(400, "ParameterNotFound", "Parameter %s not found." % p.get("Name"))


OPERATIONS = operations(globals(), "DescribeInstanceInformation", "DescribeParameters", "GetParameter")
