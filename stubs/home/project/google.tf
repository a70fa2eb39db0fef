# Google Cloud: the shop's Cloud Run services and database
terraform {
  backend "gcs" {
    bucket = "shop-prod-tfstate"
    prefix = "shop"
  }
}

provider "google" {
  project = "shop-prod"
  region  = "europe-west1"
}
