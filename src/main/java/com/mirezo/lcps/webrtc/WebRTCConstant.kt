package com.mirezo.lcps.webrtc
