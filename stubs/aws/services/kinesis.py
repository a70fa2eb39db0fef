"""Kinesis (AWS JSON 1.1 shapes in CBOR, the SDK's default): ListStreams."""
from awsstub import listing

SERVICE = "kinesis"
PROTOCOL = "cbor"
TARGET_PREFIX = "Kinesis_20131202"


def list_streams(req):
    start = req.get("ExclusiveStartStreamName")
    rows, nxt = listing(req, "streams", "NextToken", "Limit", default=100, where=lambda s: start is None or s["StreamName"] > start,
                        times=("StreamCreationTimestamp",))
    return {"StreamNames": [s["StreamName"] for s in rows], "HasMoreStreams": nxt is not None, "NextToken": nxt, "StreamSummaries": rows}


OPERATIONS = {"ListStreams": list_streams}
