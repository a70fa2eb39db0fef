"""Stands in for the AWS Price List API (JSON 1.1): products matching TERM_MATCH filters, as aws_v1 documents."""
import json

from awsreads import operations, cap, page

SERVICE = "pricing"
PROTOCOL = "json1.1"
TARGET_PREFIX = "AWSPriceListService"


def _document(product, i):
    sku = "SKU%04d" % i
    return json.dumps({
        "product": {"productFamily": "Compute Instance", "sku": sku, "attributes": dict(product["attributes"], servicecode=product["serviceCode"])},
        "serviceCode": product["serviceCode"],
        "terms": {"OnDemand": {sku + ".JRTCKXETXF": {"offerTermCode": "JRTCKXETXF", "sku": sku, "priceDimensions": {
            sku + ".JRTCKXETXF.6YS6EN2CT7": {"unit": "Hrs", "description": "On demand", "pricePerUnit": {"USD": product["usd"]}}}}}},
        "version": "20261201000000",
    })


def GetProducts(p, ctx):
    if p.get("FormatVersion", "aws_v1") != "aws_v1":
        raise ctx.error(400, "InvalidParameterException", "Only aws_v1 is a format version.")
    products = ctx.data("pricing")["products"]
    found = [_document(prod, i) for i, prod in enumerate(products)
             if prod["serviceCode"] == p.get("ServiceCode")
             and all(prod["attributes"].get(f["Field"]) == f["Value"] for f in p.get("Filters") or [] if f.get("Type", "TERM_MATCH") == "TERM_MATCH")]
    rows, nxt = page(found, p.get("NextToken"), cap(p.get("MaxResults"), 100))
    return {"FormatVersion": "aws_v1", "PriceList": rows, "NextToken": nxt}


OPERATIONS = operations(globals(), "GetProducts")
