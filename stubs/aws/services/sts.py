"""STS (query 2011-06-15): GetCallerIdentity."""
SERVICE = "sts"
PROTOCOL = "query"
XMLNS = "https://sts.amazonaws.com/doc/2011-06-15/"


def get_caller_identity(req):
    arn = req.caller.get("arn")
    return {"UserId": req.caller.get("userId", req.key_id), "Account": arn.split(":")[4], "Arn": arn}


OPERATIONS = {"GetCallerIdentity": get_caller_identity}
