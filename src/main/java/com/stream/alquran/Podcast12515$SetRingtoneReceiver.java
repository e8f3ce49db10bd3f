package com.stream.alquran;
