#!/bin/sh
# Setting for the API stand-in (ApiServer): makes, under <target dir>/apiserver/, the hosts file that points every host
# name the app calls at 127.0.0.1 (for -Djdk.net.hosts.file), a key pair whose certificate names all of them
# (keystore.p12, for the server) and a trust store holding that certificate (truststore.p12, for
# -Djavax.net.ssl.trustStore). Password of both: changeit. Usage: setup.sh <target dir>
set -e
dir="${1:-target}/apiserver"
mkdir -p "$dir"
[ -f "$dir/keystore.p12" ] && [ -f "$dir/truststore.p12" ] && [ -f "$dir/hosts" ] && exit 0
hosts="api.booklending.example api.bookshare.example api.app.example api.bookapp.example service.bookapp.example
 api.sharebooks.example api.example api.sharebook.example api.service.example service.booklend.example
 apist.bookshare.example api.booksheet.example withdraw-service.example api.app-updates.example
 img.bookshare.example www.bookshare.example share-books.example share.app.example
 i.loli.net img3.doubanio.com movie.douban.com api.weibo.com api.weixin.qq.com
 uc.qbox.me uplog.qbox.me up.qbox.me upload.qbox.me up-z1.qbox.me upload-z1.qbox.me up-z2.qbox.me upload-z2.qbox.me
 up-na0.qbox.me upload-na0.qbox.me up-as0.qbox.me upload-as0.qbox.me
 up.qiniup.com upload.qiniup.com up-z1.qiniup.com upload-z1.qiniup.com up-z2.qiniup.com upload-z2.qiniup.com
 up-na0.qiniup.com upload-na0.qiniup.com up-as0.qiniup.com upload-as0.qiniup.com up-xs.qiniup.com upload-xs.qiniup.com
 up-fs.qiniup.com upload-fs.qiniup.com up-dg.qiniup.com upload-dg.qiniup.com up-jjh.qiniup.com upload-jjh.qiniup.com"
rm -f "$dir/hosts" "$dir/keystore.p12" "$dir/truststore.p12" "$dir/apiserver.crt"
san="ip:127.0.0.1"
for h in $hosts; do
    echo "127.0.0.1 $h" >> "$dir/hosts"
    san="$san,dns:$h"
done
keytool -genkeypair -alias apiserver -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.bookshare.example" \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias apiserver -keystore "$dir/keystore.p12" -storepass changeit -rfc -file "$dir/apiserver.crt"
keytool -importcert -alias apiserver -file "$dir/apiserver.crt" -storetype PKCS12 -keystore "$dir/truststore.p12" \
    -storepass changeit -noprompt
