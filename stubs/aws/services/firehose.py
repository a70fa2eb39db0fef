"""Firehose (json1.1): ListDeliveryStreams."""
SERVICE = "firehose"
PROTOCOL = "json1.1"
TARGET_PREFIX = "Firehose_20150804"


def list_delivery_streams(req):
    start = req.get("ExclusiveStartDeliveryStreamName")
    names = sorted(s["DeliveryStreamName"] for s in req.items("deliveryStreams") if req.get("DeliveryStreamType") in (None, s.get("DeliveryStreamType")))
    after = [n for n in names if start is None or n > start]
    limit = req.int("Limit", 10)
    return {"DeliveryStreamNames": after[:limit], "HasMoreDeliveryStreams": len(after) > limit}


OPERATIONS = {"ListDeliveryStreams": list_delivery_streams}
