package net.telmevik.client.data
