"""Stands in for AWS Secrets Manager (JSON 1.1): secret listing and values."""
from awsreads import operations, page, strip

SERVICE = "secretsmanager"
PROTOCOL = "json1.1"
TARGET_PREFIX = "secretsmanager"


def _secrets(ctx):
    return ctx.data("secretsmanager").get(ctx.region, {}).get("SecretList", [])


def ListSecrets(p, ctx):
    rows, nxt = page(_secrets(ctx), p.get("NextToken"), p.get("MaxResults"))
    return {"SecretList": [strip(r, "SecretString") for r in rows], "NextToken": nxt}


def GetSecretValue(p, ctx):
    wanted = p.get("SecretId")
    for r in _secrets(ctx):
        if wanted in (r["Name"], r["ARN"]):
            return {"ARN": r["ARN"], "Name": r["Name"], "SecretString": r["SecretString"], "VersionId": "v1", "VersionStages": ["AWSCURRENT"]}
    raise ctx.error(400, "ResourceNotFoundException", "Secrets Manager can't find the specified secret.")


OPERATIONS = operations(globals(), "ListSecrets", "GetSecretValue")
