"""Stands in for Amazon EC2 (query protocol): the reads the inventory, the EC2 browser and the tunnel host list call."""
from awsreads import operations, lst, matches, page

SERVICE = "ec2"
PROTOCOL = "ec2"
XMLNS = "http://ec2.amazonaws.com/doc/2016-11-15/"

FIELDS = {
    "vpc-id": "VpcId", "instance-id": "InstanceId", "subnet-id": "SubnetId", "group-id": "GroupId",
    "instance-state-name": "State.Name", "attachment.instance-id": "Attachments.InstanceId", "volume-id": "VolumeId",
}


# EC2's wire names where they are not the member name with a lower-case first letter, per kind of entry.
WIRE = {
    "Vpcs": "vpcSet", "Subnets": "subnetSet", "Reservations": "reservationSet", "Instances": "instancesSet", "Tags": "tagSet",
    "Volumes": "volumeSet", "Attachments": "attachmentSet", "PublicIpAddress": "ipAddress", "SecurityGroups": "groupSet",
}
RENAMED = {"Instances": {"State": "instanceState"}, "Volumes": {"State": "status"}, "Attachments": {"State": "status"},
           "SecurityGroups": {"Description": "groupDescription"}}


def wire(value, kind=None):
    """An EC2 answer in EC2's own element names (vpcSet, instanceState, ...)."""
    if isinstance(value, list):
        return [wire(v, kind) for v in value]
    if not isinstance(value, dict):
        return value
    names = RENAMED.get(kind, {})
    return {names.get(k) or WIRE.get(k) or k[0].lower() + k[1:]: wire(v, k) for k, v in value.items()}


def _list(p, ctx, kind, id_field, ids_param, out):
    items = ctx.data("ec2").get(ctx.region, {}).get(kind, [])
    ids = lst(p.get(ids_param))
    missing = [i for i in ids if i not in {x[id_field] for x in items}]
    if missing:
        raise ctx.error(400, "Invalid%s.NotFound" % id_field.replace("Id", "ID"), "The ID '%s' does not exist" % missing[0])
    try:
        found = [x for x in items if (not ids or x[id_field] in ids) and matches(x, lst(p.get("Filter")), FIELDS)]
    except KeyError as e:
        raise ctx.error(400, "InvalidParameterValue", "The filter '%s' is invalid" % e.args[0])
    rows, nxt = page(found, p.get("NextToken"), p.get("MaxResults"))
    return {out: rows, "NextToken": nxt}


def _answer(p, ctx, kind, id_field, ids_param, top):
    answer = _list(p, ctx, kind, id_field, ids_param, kind)
    return {top: wire(answer[kind], kind), "nextToken": answer["NextToken"]}


def DescribeVpcs(p, ctx):
    return _answer(p, ctx, "Vpcs", "VpcId", "VpcId", "vpcSet")


def DescribeSubnets(p, ctx):
    return _answer(p, ctx, "Subnets", "SubnetId", "SubnetId", "subnetSet")


def DescribeSecurityGroups(p, ctx):
    return _answer(p, ctx, "SecurityGroups", "GroupId", "GroupId", "securityGroupInfo")


def DescribeVolumes(p, ctx):
    return _answer(p, ctx, "Volumes", "VolumeId", "VolumeId", "volumeSet")


def DescribeInstances(p, ctx):
    answer = _list(p, ctx, "Instances", "InstanceId", "InstanceId", "Instances")
    # One reservation per instance, as instances launched one at a time are.
    reservations = [{"ReservationId": "r-" + i["InstanceId"][2:], "OwnerId": ctx.account, "Instances": [i]} for i in answer["Instances"]]
    return {"reservationSet": wire(reservations, "Reservations"), "nextToken": answer["NextToken"]}


OPERATIONS = operations(globals(), "DescribeVpcs", "DescribeSubnets", "DescribeSecurityGroups", "DescribeVolumes", "DescribeInstances")
