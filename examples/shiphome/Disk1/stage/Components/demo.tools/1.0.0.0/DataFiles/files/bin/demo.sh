#!/bin/sh
echo demo tools
