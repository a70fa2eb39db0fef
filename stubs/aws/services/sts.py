"""STS (query 2011-06-15): GetCallerIdentity, AssumeRole (role_arn profiles)."""
from awsstub import AwsError, account, ts

SERVICE = "sts"
PROTOCOL = "query"
XMLNS = "https://sts.amazonaws.com/doc/2011-06-15/"


def get_caller_identity(req):
    arn = req.caller.get("arn")
    return {"UserId": req.caller.get("userId", req.key_id), "Account": arn.split(":")[4], "Arn": arn}


def assume_role(req):
    role = req.get("RoleArn")
    grant = account().get("roles", {}).get(role)
    if grant is None:
        raise AwsError("AccessDenied", "User: %s is not authorized to perform: sts:AssumeRole on resource: %s" % (req.caller.get("arn"), role), 403)
    key = account()["keys"][grant]
    return {"Credentials": {"AccessKeyId": grant, "SecretAccessKey": key.get("secret", ""), "SessionToken": "stand-in-session",
                            "Expiration": ts("2099-01-01T00:00:00Z")},
            "AssumedRoleUser": {"AssumedRoleId": key.get("userId", grant), "Arn": key["arn"]}}


OPERATIONS = {"GetCallerIdentity": get_caller_identity, "AssumeRole": assume_role}
