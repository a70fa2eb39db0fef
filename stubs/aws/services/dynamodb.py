"""Stands in for Amazon DynamoDB (JSON 1.0): tables and their continuous backups."""
from awsreads import operations, strip

SERVICE = "dynamodb"
PROTOCOL = "json1.0"
TARGET_PREFIX = "DynamoDB_20120810"


def _tables(ctx):
    return ctx.data("dynamodb").get(ctx.region, {}).get("Tables", [])


def _table(ctx, name):
    for t in _tables(ctx):
        if name in (t["TableName"], t["TableArn"]):
            return t
    raise ctx.error(400, "ResourceNotFoundException", "Requested resource not found: Table: %s not found" % name)


def ListTables(p, ctx):
    names = sorted(t["TableName"] for t in _tables(ctx))
    after = p.get("ExclusiveStartTableName")
    names = [n for n in names if after is None or n > after]
    limit = int(p.get("Limit") or 100)
    rows = names[:limit]
    return {"TableNames": rows, "LastEvaluatedTableName": rows[-1] if len(names) > limit else None}


def DescribeTable(p, ctx):
    return {"Table": strip(_table(ctx, p.get("TableName")), "PointInTimeRecoveryStatus")}


def DescribeContinuousBackups(p, ctx):
    t = _table(ctx, p.get("TableName"))
    return {"ContinuousBackupsDescription": {"ContinuousBackupsStatus": "ENABLED",
                                             "PointInTimeRecoveryDescription": {"PointInTimeRecoveryStatus": t.get("PointInTimeRecoveryStatus", "DISABLED")}}}


OPERATIONS = operations(globals(), "ListTables", "DescribeTable", "DescribeContinuousBackups")
