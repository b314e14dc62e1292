#!/bin/sh
echo demo tools, patched
